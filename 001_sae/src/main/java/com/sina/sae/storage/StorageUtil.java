package com.sina.sae.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * 本地存储的文件读写
 */
public class StorageUtil {

	private static Logger logger = Logger.getLogger(StorageUtil.class.getName());

	private StorageUtil() {
	}

	/**
	 * The name as stored under the domain folder: leading separators are dropped, so "/a/b.txt"
	 * and "a/b.txt" are the same file.
	 */
	public static String formatFileName(String name) {
		// Only separators at the start are stripped, and backslashes count as separators, so "\\a"
		// gives "a" and "a/b" is unchanged. A null name throws NullPointerException.
		return name.replaceAll("^[/\\\\]+", "");
	}

	/**
	 * Writes the first size bytes of content (all of them when size is -1), making the parent
	 * folders. Returns the path, or null when the write fails.
	 */
	public static String writeFile(String path, byte[] content, int size) {
		return write(path, content, size, false);
	}

	/**
	 * As writeFile, gzip-compressed.
	 */
	public static String writeFileWithCompress(String path, byte[] content, int size) {
		return write(path, content, size, true);
	}

	/**
	 * Copies the local file src to dest, gzip-compressed when compress is set.
	 */
	public static String uploadFile(String src, String dest, boolean compress) {
		try {
			// A missing src is an IOException here: it is logged and the method gives null.
			InputStream in = new FileInputStream(src);
			try {
				// readAllBytes holds the whole source file in memory before it is written.
				return write(dest, in.readAllBytes(), -1, compress);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger.error("upload " + src + " failure.", e);
			return null;
		}
	}

	private static String write(String path, byte[] content, int size, boolean compress) {
		File file = new File(path);
		// The folders are made before the open; mkdirs' result is not checked, so a failure shows
		// up as the open's IOException.
		file.getParentFile().mkdirs();
		// A size of -1, or one past the array, means the whole array: size 10 on 4 bytes writes 4.
		int length = (size == -1 || size > content.length) ? content.length : size;
		try {
			OutputStream out = new FileOutputStream(file);
			if (compress) {
				// The stream is wrapped after the file is opened so the gzip header goes into the
				// file. Closing the wrapper writes the gzip trailer and closes the file.
				out = new GZIPOutputStream(out);
			}
			try {
				out.write(content, 0, length);
			} finally {
				out.close();
			}
			return path;
		} catch (IOException e) {
			logger.error("write " + path + " failure.", e);
			return null;
		}
	}
}
