/*
 * Stores an application's files on the local disk under saeTempPath, appName and domain, and
 * offers write, upload, read, delete, existence, listing, size and count operations on them. Each
 * public operation first rejects null arguments with checkParameter. It then builds an absolute
 * path by joining saeTempPath, appName, domain and the name with the system separator. It then
 * calls checkPath, which keeps the domain inside the app directory and the target inside the
 * domain. Failed checks are recorded in the shared errMsg and errNo fields, and the operation
 * returns false, -1, an empty list or an empty result. Listings walk the tree recursively through
 * myGetList, with one skip counter shared across all levels.
 */
package com.sina.sae.storage;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.log4j.Logger;

/**
 * 
 * SaeStorage,sae提供的接口
 * 
 * 使用说明： 在保存/读取文件的时候，我们使用域(domain)+文件名
 * 
 */
public class SaeStorage {

	// < 0 内部错误代码
	private static final String ERROR_MSG_101 = "the value of parameter (domain,filename) can not be empty!";
	/**
	 * Stored in errNo when a required argument is null.
	 */
	private static final int ERROR_NUM_101 = -101;
	
	private static final String ERROR_MSG_102 = "bad request";
	/**
	 * Stored in errNo when a resolved path leaves its app or domain directory, or cannot be
	 * resolved.
	 */
	private static final int ERROR_NUM_102 = -102;
	
	
	/**
	 * Used only by read, to log I/O failures.
	 */
	private static Logger logger = Logger.getLogger(SaeStorage.class.getName());

	private String accessKey;
	private String secretKey;
	private String saeTempPath;
	private String appName;

	/**
	 * These fields hold the outcome of the last failed check. They start as success, and no
	 * successful call resets them, so getErrno keeps returning an old code until another failure
	 * overwrites it.
	 */
	private String errMsg = "success!";
	private int errNo = 0;
	private String fileSep = System.getProperty("file.separator");

	public SaeStorage() {
		// The default root ends with a separator, and built paths add another one, which
		// canonicalisation in isInside collapses. appName stays null here, so built paths contain
		// a literal null segment.
		saeTempPath = System.getProperty("java.io.tmpdir") + fileSep
				+ "SaeStoageDir" + fileSep;
	}
	
	/**
	 * 
	 * @param accessKey 暂时无用,SAE私有成员
	 * @param secretKey 暂时无用,SAE私有成员
	 * @param appName SAE AppName
	 * @param saeTempPath 本地存储的文件路径
	 */
	public SaeStorage(String accessKey, String secretKey, String appName,
			String saeTempPath) {

		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.appName = appName;
		// The root is used as given; every built path adds a separator after it, so a trailing
		// separator is not needed.
		this.saeTempPath = saeTempPath;
	}
	
	
	/**
	 * 
	 * @param accessKey 暂时无用,SAE私有成员
	 * @param secretKey 暂时无用,SAE私有成员
	 * @param appName SAE AppName
	 */
	public SaeStorage(String accessKey, String secretKey, String appName) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.appName = appName;
		saeTempPath = System.getProperty("java.io.tmpdir") + fileSep
				+ "SaeStoageDir" + fileSep;
	}
	
	/**
	 * 检查输入的参数
	 * @param parm1
	 * @param parm2
	 * @return
	 */
	private boolean checkParameter(String parm1, String parm2) {
		// Only null is rejected; an empty string passes even though the message speaks of empty
		// values.
		if (parm1 == null | parm2 == null) {
			errMsg = ERROR_MSG_101;
			errNo = ERROR_NUM_101;
			return false;
		}
		return true;
	}
	
	/**
	 * 检查输入的参数，重载
	 * @param parm
	 * @return
	 */
	private boolean checkParameter(String parm) {
		if (parm == null) {
			errMsg = ERROR_MSG_101;
			errNo = ERROR_NUM_101;
			return false;
		}
		return true;
	}

	/**
	 * 检查域目录位于应用目录之下，目标路径位于域目录之下
	 * @param domain
	 * @param target
	 * @return
	 */
	private boolean checkPath(String domain, String target) {
		// These are rebuilt from the same pieces the callers use. A domain such as ../other
		// resolves outside appDir and fails the first test, and a name whose .. climbs out of the
		// domain fails the second.
		String appDir = saeTempPath + fileSep + appName;
		String domainDir = appDir + fileSep + domain;
		if (!isInside(appDir, domainDir) || !isInside(domainDir, target)) {
			errMsg = ERROR_MSG_102;
			errNo = ERROR_NUM_102;
			return false;
		}
		return true;
	}

	private boolean isInside(String base, String target) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			// Adding a separator before the prefix test keeps siblings apart: with base /tmp/app,
			// /tmp/app/x passes but /tmp/apple does not. Canonical paths have .. and symbolic
			// links resolved before the comparison.
			return targetPath.equals(basePath)
					|| targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so checkPath reports -102.
			return false;
		}
	}
	

	/**
	 * 删除某个文件
	 * @param domain 域
	 * @param fileName 文件名
	 * @return true - 成功 , false 失败
	 */
	public boolean delete(String domain, String fileName) {
		if (checkParameter(domain, fileName) == false) {
			return false;
		}
		
		String name = StorageUtil.formatFileName(fileName);
		String filename = saeTempPath + fileSep  + appName + fileSep
				+ domain + fileSep + name;

		if (!checkPath(domain, filename)) {
			return false;
		}
		File myfile = new File(filename);
		// File.delete returns false when the file is missing or is a non-empty directory; errNo is
		// not updated in that case.
		return myfile.delete();
	}

	/**
	 * 递归删除文件或者目录
	 * @param path
	 * @return
	 */
	private boolean myDeleteDirectory(File path) {
		// Children are removed first because File.delete fails on a non-empty directory. Each
		// child's result is ignored, so anything left behind shows up only as a false return from
		// the final delete.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					myDeleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}
	
	/**
	 * 递归删除目录下的所有文件
	 * @param domain
	 * @param path
	 * @return
	 */
	public boolean deleteFolder(String domain, String path) {

		if (checkParameter(domain,path) == false) {
			return false;
		}
		String name = StorageUtil.formatFileName(path);
		String foldername = saeTempPath + fileSep  + appName + fileSep
				+ domain + fileSep + name;

		if (!checkPath(domain, foldername)) {
			return false;
		}
		File myfolder = new File(foldername);

		// Regular files and missing paths are refused here. With an empty path the target is the
		// domain directory itself, which checkPath accepts as equal, so the whole domain is
		// removed.
		if (!myfolder.isDirectory()) {
			return false;
		}
		return myDeleteDirectory(myfolder);
	}


	public String getErrmsg() {
		return errMsg;
	}


	public int getErrno() {
		return errNo;
	}

	/**
	 * 判断文件是否存在
	 * @param domain
	 * @param fileName
	 * @return
	 */
	public boolean fileExists(String domain, String fileName) {
		if (checkParameter(domain,fileName) == false) {
			return false;
		}
		
		String name = StorageUtil.formatFileName(fileName);
		String filename = saeTempPath + fileSep + appName + fileSep
				+ domain + fileSep + name;
		if (!checkPath(domain, filename)) {
			return false;
		}
		File myfile = new File(filename);
		return myfile.exists();
	}


	
	/**
	 * 
	 * @param domain
	 * @param fileName
	 * @return
	 */
	public FileAttribute getAttr(String domain, String fileName) {
		// null means no attribute names are requested.
		return getAttr(domain, fileName, null);
	}


	public FileAttribute getAttr(String domain, String fileName,
			List<String> list) {
		if (checkParameter(domain,fileName) == false) {
			// A fresh FileAttribute is returned whether or not the check passes, and the list is
			// not read.
			return new FileAttribute();
		}
		
		return new FileAttribute();
	}

	private int myGetDirectorySize(String directory) {
		int size = 0;
		File f = new File(directory);

		// A non-directory contributes its own length, which is 0 when it is missing.
		// Math.toIntExact throws ArithmeticException for a single file above Integer.MAX_VALUE
		// bytes.
		if (!f.isDirectory()) {
			return Math.toIntExact(f.length());
		}

		File[] subf = f.listFiles();
		for (int i = 0; i < subf.length; i++) {
			if (subf[i].isDirectory()) {
				// Sizes are summed in bytes across all levels, and directory entries add nothing
				// themselves. Example: a.txt of 10 bytes plus sub/b.txt of 5 bytes gives 15.
				size += myGetDirectorySize(subf[i].toString());
			} else {
				size += subf[i].length();
			}
		}

		return size;

	}
	private int myGetDirectoryFileNumber(String directory) {
		int number = 0;
		File f = new File(directory);

		// A path that is a file counts as 1 and a missing one as 0, so getFilesNum also works on a
		// single file.
		if (!f.isDirectory()) {
			if (f.exists()) {
				return 1;
			} else {
				return 0;
			}
		}

		File[] subf = f.listFiles();
		for (int i = 0; i < subf.length; i++) {
			if (subf[i].isDirectory()) {
				// Only regular files are counted; a subdirectory adds its contents but not itself.
				number += myGetDirectoryFileNumber(subf[i].toString());
			} else {
				number += 1;
			}
		}

		return number;

	}

	/**
	 * 获取文件的某个域（domain）所占用的空间大小
	 * @param domain
	 * @return
	 */
	public int getDomainCapacity(String domain) {
		
		if (checkParameter(domain) == false) {
			return -1;
		}
		
		// The domain is trimmed before both the path and checkPath use it, so spaces around the
		// name are ignored.
		domain = domain.trim();
		String domainName = saeTempPath + fileSep + appName + fileSep + domain;
		if (!checkPath(domain, domainName)) {
			return -1;
		}
		return myGetDirectorySize(domainName);
	}
	/**
	 * 获取文件的某个域（domain）下面的某个path的文件数目
	 * @param domain
	 * @param path
	 * @return
	 */
	public int getFilesNum(String domain,String path) {
		if (checkParameter(domain,path) == false) {
			return -1;
		}
		domain = domain.trim();
		// path is appended as given, without formatFileName, unlike in the file operations;
		// checkPath still bounds it.
		String domainName = saeTempPath + fileSep + appName + fileSep + domain + fileSep + path;
		if (!checkPath(domain, domainName)) {
			return -1;
		}
		return myGetDirectoryFileNumber(domainName);
	}

	public List<String> getList(String domain) {
		// The defaults are pattern *, limit 10 and skip 0.
		return getList(domain,"*",10,0);
	}

	/**
	 * This mutable holder lets the skipped count survive across recursive calls; an int parameter
	 * would be copied on each call.
	 */
	private class MyInt {
		public int number;
	}
	private  void myGetList(String directory,FileFilter wfl,int limit,int skip,
			boolean onlyFile,int levelLimit,int level,List<String> list,MyInt skippedNumber){
		
		// The walk stops once the list holds limit entries.
		if (list.size() >= limit) {
			return;
		}
		
		// Level 0 is the starting directory. With levelLimit 1, only its direct entries are listed
		// and no subdirectory is entered.
		if (level >= levelLimit) {
			return;
		}
		File f = new File(directory);

		if (!f.isDirectory()) {
			return;
		}

		
		// The filter also applies to directories, so a subdirectory whose name does not match is
		// neither listed nor entered. With *.txt, a folder named docs is skipped with all its
		// contents.
		File[] subf = f.listFiles(wfl);
		for (int i = 0; i < subf.length; i++) {
			if (subf[i].isDirectory()) {
				if(!onlyFile){
					// Directories use up skip only when they are listed. With onlyFile set they
					// are still entered, but they never count toward skip.
					if (skip > 0 && skippedNumber.number < skip) {
						skippedNumber.number += 1;
						
					} else {
						// A directory is added before its contents, so the list comes out in
						// pre-order.
						list.add(subf[i].toString());
						if (list.size() >= limit) {
							return;
						}
					}
				}
				// Recursion happens even for directories that were skipped or not listed, and it
				// shares list and skippedNumber with this level.
				myGetList(subf[i].toString(), wfl,limit,skip,onlyFile,levelLimit,level+1,list,skippedNumber);				
			} else {
				// Example: skip 2 over files a, b and c drops a and b and adds c.
				if (skip > 0 && skippedNumber.number < skip) {
					skippedNumber.number += 1;
					
				} else {
					list.add(subf[i].toString());
					if (list.size() >= limit) {
						return;
					}
				}
			}
		}
	}
	/**
	 * 列出某个域下面的所有的文件，无目录列表
	 * @param domain
	 * @param prefix
	 * @param limit
	 * @param skip
	 * @return
	 */
	public List<String> getList(String domain, String prefix, int limit,
			int skip) {

		if (checkParameter(domain) == false) {
			return new ArrayList(0);
		}
		
		domain = domain.trim();
		String pathname = saeTempPath + fileSep + appName + fileSep + domain;
		if (!checkPath(domain, pathname)) {
			return new ArrayList(0);
		}
		// WildcardFileFilter matches * and ? against each whole entry name, so prefix acts as a
		// name pattern rather than a prefix.
		FileFilter wfl = new WildcardFileFilter(prefix);
		ArrayList<String> list = new ArrayList();
		MyInt myint = new MyInt();
		myint.number = 0;
		// With onlyFile set and an effectively unbounded depth, files from every level are
		// returned and directories never are.
		myGetList(pathname,wfl,limit,skip,true,65536,0,list,myint);
		return list;
		
	}
	public DataInfo getListByPath(String domain) {
		// The defaults are the whole domain, limit 100, no skip and folders included.
		return getListByPath(domain,"",100,0,true);
	}

	/**
	 * 列出某个域下面的所有的文件，含目录列表，能满足多数情况的搜索
	 * @param domain
	 * @param path
	 * @param limit
	 * @param skip
	 * @param folder
	 * @return
	 */
	public DataInfo getListByPath(String domain, String path, int limit, int skip,boolean folder) {

		if (checkParameter(domain) == false) {
			return new DataInfo();
		}
		domain = domain.trim();
		// The trailing separator is dropped by canonicalisation, and an empty path lists the
		// domain root.
		String pathname = saeTempPath + fileSep + appName + fileSep + domain + fileSep + path+fileSep;
		if (!checkPath(domain, pathname)) {
			return new DataInfo();
		}
		// folder false confines the walk to the starting directory and lists files only; folder
		// true walks every level and lists directories as well.
		int levelLimit = 65536;
		if(!folder){
			levelLimit = 1;
		}
		FileFilter wfl = new WildcardFileFilter("*");
		ArrayList<String> list = new ArrayList();
		MyInt myint = new MyInt();
		myint.number = 0;
		boolean onlyFile = false;
		if(!folder){
			 onlyFile = true;
		}
		myGetList(pathname,wfl,limit,skip,onlyFile,levelLimit,0,list,myint);
		
		DataInfo result = new DataInfo();
		
		// Entries are split by what they are on disk now, so dirNum and fileNum together count
		// what was collected, at most limit entries.
		for(int i = 0; i < list.size();i++){
			File file = new File(list.get(i));
			
			// Entries are classified by their disk state at this moment, so one removed since the
			// walk becomes a FileRowInfo with length 0.
			if(file.isDirectory()){
				DirRowInfo dri = new DirRowInfo();
				dri.setName(file.getName());
				dri.setFullName(list.get(i));
				result.getDir().add(dri);
			}else{
				FileRowInfo fri = new FileRowInfo();
				fri.setName(file.getName());
				fri.setFullName(list.get(i));
				fri.setLength((int) file.length());
				// Length is cast to int, and the upload time is lastModified in whole seconds
				// since the epoch, also cast to int.
				fri.setUploadTime((int) (file.lastModified() / 1000));				
				result.getFile().add(fri);
			}
		}
		result.setDirNum(result.getDir().size());
		result.setFileNum(result.getFile().size());
		return result;
		
	}


	/**
	 * 将sae上面某个文件读取到内存,主要用于读取小文本文件
	 * @param domain
	 * @param fileName
	 * @return
	 */
	public byte[] read(String domain, String fileName) {

		if (checkParameter(domain,fileName) == false) {
			return new byte[0];
		}
		domain = domain.trim();
		String name = StorageUtil.formatFileName(fileName);
		String filename = saeTempPath + fileSep + appName + fileSep
				+ domain + fileSep + name;
		if (!checkPath(domain, filename)) {
			return new byte[0];
		}
		File file = new File(filename);



		// try-with-resources closes the stream on every exit.
		try (InputStream is = new FileInputStream(file)) {

			// Get the size of the file
			long length = file.length();

			// Create the byte array to hold the data
			byte[] bytes = new byte[(int) length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// A read may return fewer bytes than requested, so the loop repeats until the array is
			// full or read returns -1 at end of stream.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				// A file that shrank during the read leaves offset short, and this exception goes
				// to the catch below.
				throw new IOException("Could not completely read file "
						+ file.getName());
			}

			return bytes;
		} catch (FileNotFoundException e) {
			logger.error(e.toString());
		} catch (IOException ioe) {
			logger.error(ioe.toString());
		}
		// An empty file, a failed check and an I/O error all produce an empty array. I/O errors
		// are only logged and leave errNo unchanged.
		return new byte[0];
	}

	/**
	 * 设置某个域的属性
	 * @param domain
	 * @return
	 */
	public boolean setDomainAttr(String domain) {
		return setDomainAttr(domain, null);
	}

	public boolean setDomainAttr(String domain, DomainAttribute attr) {
		if (checkParameter(domain) == false) {
			return false;
		}
		// Only the null check runs; attr is not read and success is reported.
		return true;
	}

	public boolean setFileAttr(String domain, String fileName) {
		return setFileAttr(domain, fileName, null);
	}

	public boolean setFileAttr(String domain, String fileName,
			Map<String, String> map) {
		// Only domain is checked; fileName and map are not read.
		if (checkParameter(domain) == false) {
			return false;
		}
		return true;
	}

	public void upload(String domain, String srcFile, String destFile) {
		// The boolean result of the full overload is discarded.
		upload(domain, srcFile, destFile, null, false);
	}
	/**
	 * 保存文件
	 * @param domain
	 * @param srcFile 待保存的文件,可以是相对路径或者绝对路径
	 * @param destFile 保存的文件名
	 * @param map 待定
	 * @param compress 待定
	 * @return 文件上传是否成功
	 */
	public boolean upload(String domain, String srcFile, String destFile,
			Map<String, String> map, boolean compress) {
		if (checkParameter(domain,destFile) == false) {
			return false;
		}
		domain = domain.trim();

		// Only the destination is built and bounded by checkPath; srcFile goes to uploadFile as
		// given.
		destFile = saeTempPath + fileSep + appName + fileSep
				+ domain + fileSep + StorageUtil.formatFileName(destFile);
		if (!checkPath(domain, destFile)) {
			return false;
		}
		StorageUtil.uploadFile(srcFile,destFile,compress);
		// true is returned once uploadFile returns, and no result from it is inspected.
		return true;
	}
	
	/**
	 * 保存文本文件的某个域下面的某个名字的文件
	 * @param domain
	 * @param fileName
	 * @param content
	 * @return
	 */
	public boolean write(String domain, String fileName, String content) {
		// size -1 and no compression are passed through to the byte-array path.
		return write(domain, fileName, content, -1, null, false);
	}

	/**
	 * 保存二进制文件的某个域下面的某个名字的文件
	 * @param domain
	 * @param fileName
	 * @param content
	 * @return
	 */	
	public boolean write(String domain, String fileName, byte[] content) {
		return write(domain, fileName, content, -1, null, false);
	}
	
	/**
	 * 保存文本文件的某个域下面的某个名字的文件
	 * @param domain
	 * @param fileName
	 * @param content
	 * @param size
	 * @param map
	 * @param compress
	 * @return
	 */
	public boolean write(String domain, String fileName, String content,
			int size, Map<String, String> map, boolean compress) {
		// getBytes uses the platform default charset, and a null content throws
		// NullPointerException before any check.
		return write(domain, fileName, content.getBytes(), size, map, compress);
	}


	/**
	 * 保存二进制文件(byte数组)的某个域下面的某个名字的文件
	 * @param domain
	 * @param fileName
	 * @param content
	 * @param size
	 * @param map
	 * @param compress
	 * @return
	 */
	public boolean write(String domain, String fileName, byte[] content,
			int size, Map<String, String> map, boolean compress) {

		if (checkParameter(domain,fileName) == false) {
			return false;
		}
		// Each write prints the domain and name to standard output.
		System.out.println("domain:" + domain + " filename:" + fileName
				+ "\n");

		fileName = StorageUtil.formatFileName(fileName);
		String writeFileName = saeTempPath + fileSep + appName + fileSep
				+ domain + fileSep + fileName;
		if (!checkPath(domain, writeFileName)) {
			return false;
		}
		// compress selects one of the two StorageUtil writers, and size is passed through
		// unchanged.
		if (compress) {
			StorageUtil.writeFileWithCompress(writeFileName, content,
					size);
		} else {
			StorageUtil.writeFile(writeFileName, content, size);
		}

		return true;
	}


	public String getUrl(String domain, String fileName) {		
		// The URL is built from appName, domain and the raw fileName; nothing on disk is read and
		// no argument is checked.
		return "http://"+appName+"-"+domain+".stor.sinaapp.com/"+fileName;	
	}
}
