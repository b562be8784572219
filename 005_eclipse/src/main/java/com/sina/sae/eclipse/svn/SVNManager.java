/*
 * Uploads deployment files to an SVN repository through SVNKit's commit editor, one commit per
 * call, and returns an error string that is empty on success. submit() commits every file
 * registered with addSaeFile plus two listing files it writes into the workspace, all at the root
 * of the application's URL. commitSingleFile() makes sure a directory named after the version
 * exists, then adds or replaces one file inside it. Each call opens a fresh repository, editor and
 * delta generator through initSvnMsg, and closeRepository in a finally block aborts any edit a
 * failure left open. errorMsg is shared by all steps and is never reset by the class.
 */
package com.sina.sae.eclipse.svn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNManager {
	protected static final String baseurl = "https://svn.sinaapp.com/";
	private static final String DESC_FILE = "SAE_DESC_FILE_FOR_DEPLOY_b1be11cdbd939ccc.sae";
	private static final String FAKE_FILE = "SAE_FAKE_FILE_FOR_DEPLOY_b1be11cdbd939ccc.sae";

	private String appName;
	private String appVersion;
	private String userName;
	private String passwd;
	private String workspace;

	/**
	 * Empty means no step has failed; submit checks this after writing the listing files.
	 */
	private String errorMsg = "";

	private List<SaeFile> fileList;
	private List<String> nameList;

	private String svnurl;

	private SVNRepository repository;
	private ISVNEditor editor;
	private SVNDeltaGenerator deltaGenerator;
	private String singleFilePath;

	public SVNManager(String appname, String appversion, String username,
			String passwd, String workspace, String singleFilePath) {
		this.appName = appname;
		this.appVersion = appversion;
		this.userName = username;
		this.passwd = passwd;
		this.workspace = workspace;
		this.singleFilePath = singleFilePath;
		fileList = new ArrayList<SaeFile>();
		nameList = new ArrayList<String>();
		// The setting sae.svn.baseurl points the deploys at another server.
		svnurl = System.getProperty("sae.svn.baseurl", baseurl) + appname;
	}

	/**
	 * Opens a session at the given URL with the stored credentials and starts a commit whose root
	 * directory is already open, so every caller must close that root before closeEdit. Revision
	 * -1 means the latest revision.
	 */
	private void initSvnMsg(String path) throws Exception {
		SVNURL url = SVNURL.parseURIEncoded(path);
		repository = SVNRepositoryFactory.create(url);

		ISVNAuthenticationManager authManager = SVNWCUtil
				.createDefaultAuthenticationManager(userName, passwd);
		repository.setAuthenticationManager(authManager);
		editor = repository.getCommitEditor("sae svn editor", null);
		editor.openRoot(-1);
		deltaGenerator = new SVNDeltaGenerator();
	}

	private boolean createDir(String path) {

		try {
			initSvnMsg(svnurl);
			editor.addDir(path, null, -1);
			editor.closeDir();
			// The first closeDir closes the new directory, the second the root opened in
			// initSvnMsg.
			editor.closeDir();
			editor.closeEdit();
			// Clearing editor after a finished edit keeps closeRepository from aborting it.
			editor = null;
			repository.closeSession();
		} catch (Exception e) {
			String msg = e.getMessage();
			// An existing directory counts as success, so deploying the same version again still
			// proceeds.
			if (msg.contains("already exists")) {
				return true;
			}
			errorMsg = "make Dir(Appversion) failed!";
			return false;
		} finally {
			closeRepository();
		}
		return true;
	}

	public String submit() {

		try {
			initSvnMsg(svnurl);

			// A failed write sets errorMsg; returning here leaves the open edit for
			// closeRepository to abort.
			genDescFile();
			if (!"".equals(errorMsg))
				return errorMsg;

			// The list now also holds the two listing files that genDescFile appended, so they go
			// into the same commit.
			for (int i = 0; i < fileList.size(); i++) {
				commitFile(fileList.get(i));
			}

			editor.closeDir();
			editor.closeEdit();
			editor = null;
			repository.closeSession();
		} catch (Exception e) {
			errorMsg = e.getMessage();

		} finally {
			closeRepository();
		}
		return errorMsg;
	}

	/**
	 * Adds one file to the open commit under its alias, streaming its contents as a full-text
	 * delta. The checksum from sendDelta is passed to closeFile so the server can verify the
	 * upload. A failure records a message but does not stop the remaining files or the commit.
	 */
	private void commitFile(SaeFile saeFile) {
		try {
			String fileAlias = saeFile.getFileAlias();
			if (DESC_FILE.equals(saeFile.getFileName())
					|| FAKE_FILE.equals(saeFile.getFileName())) {
				// The two listing files are always committed under their own names, whatever alias
				// they carry.
				fileAlias = saeFile.getFileName();
			}

			editor.addFile(fileAlias, null, -1);
			editor.applyTextDelta(fileAlias, null);
			String checksum;
			try (FileInputStream in = new FileInputStream(new File(saeFile.getRealPath()))) {
				checksum = deltaGenerator.sendDelta(fileAlias, in, editor, true);
			}
			editor.closeFile(fileAlias, checksum);
		} catch (Exception e) {
			errorMsg = "faile to commit file " + saeFile.getFileName();
		}
	}

	public String commitSingleFile() {
		try {
			createDir(appVersion);
			// The session is rooted at the version directory, so the file name below is a path
			// inside it.
			initSvnMsg(svnurl + "/" + appVersion);

			File war = new File(singleFilePath);

			String fileName = war.getName();

			try {
				// Opening at revision -1 succeeds only when the file already exists, and the delta
				// then replaces it; otherwise it is added.
				editor.openFile(fileName, -1);
			} catch (SVNException e) {
				editor.addFile(fileName, null, -1);
			}
			editor.applyTextDelta(fileName, null);
			String checksum;
			try (FileInputStream in = new FileInputStream(war)) {
				checksum = deltaGenerator.sendDelta(fileName, in, editor, true);
			}
			editor.closeFile(fileName, checksum);

			editor.closeDir();
			editor.closeEdit();
			editor = null;
			repository.closeSession();
		} catch (Exception e) {
			errorMsg = e.getMessage();
		} finally {
			closeRepository();
		}
		return errorMsg;
	}

	/**
	 * Aborts an edit that a failure left open, and closes the session.
	 */
	private void closeRepository() {
		// On the success paths editor is already null, so only an interrupted edit is aborted; a
		// failure to abort is ignored.
		try {
			if (editor != null)
				editor.abortEdit();
		} catch (SVNException e) {
		}
		editor = null;
		if (repository != null)
			repository.closeSession();
	}

	/**
	 * Registers a file for submit and returns this for chaining. A file already in the list is
	 * skipped. A repeated file name gets an alias prefixed with the current list size: a second
	 * "a.jar" added as the 2nd entry becomes "1a.jar", a third one later becomes "2a.jar".
	 */
	public SVNManager addSaeFile(SaeFile saeFile) {
		if (fileList.contains(saeFile))
			return this;

		String fileName = saeFile.getFileName();
		if (nameList.contains(fileName)) {
			saeFile.setFileAlias(nameList.size() + fileName);
		}

		nameList.add(fileName);
		fileList.add(saeFile);
		return this;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Writes two listing files into the workspace and registers both for the commit. Each desc
	 * line is "alias|path", each fake line is the process value, three spaces, then the path, e.g.
	 * "app.jar|/WEB-INF/lib". Both files are appended after the loop, so neither lists itself.
	 */
	private void genDescFile() {
		StringBuilder desc = new StringBuilder();
		StringBuilder fake = new StringBuilder();
		for (int i = 0; i < fileList.size(); i++) {
			SaeFile saeFile = fileList.get(i);
			desc.append(saeFile.getFileAlias()).append("|")
					.append(saeFile.getFilePath()).append("\n");
			fake.append(saeFile.getProcess()).append("   ")
					.append(saeFile.getFilePath()).append("\n");
		}

		// workspace is joined by plain concatenation, so it must end with a path separator.
		writeFile(workspace + DESC_FILE, desc.toString());
		writeFile(workspace + FAKE_FILE, fake.toString());

		fileList.add(new SaeFile(FAKE_FILE, FAKE_FILE, FAKE_FILE,
				workspace + FAKE_FILE, "A"));
		fileList.add(new SaeFile(DESC_FILE, FAKE_FILE, FAKE_FILE,
				workspace + DESC_FILE, "A"));
	}

	private void writeFile(String path, String content) {
		FileWriter writer = null;

		try {
			writer = new FileWriter(path);
			writer.write(content);
		} catch (IOException e) {
			// This sets the errorMsg that submit checks right after genDescFile.
			errorMsg = "Faile to write Sae File ";
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
			}
		}
	}


}
