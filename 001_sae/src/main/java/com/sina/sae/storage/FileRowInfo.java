/*
 * Plain holder for one listed file: its name, full name, length in bytes and upload time.
 */
package com.sina.sae.storage;

/**
 * 文件信息; uploadTime is in seconds since the epoch.
 */
public class FileRowInfo {

	private String name;
	private String fullName;
	private int length;
	/**
	 * Seconds since the epoch, held as an int; SaeStorageTest checks it against
	 * System.currentTimeMillis() / 1000 to within 5 seconds.
	 */
	private int uploadTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(int uploadTime) {
		this.uploadTime = uploadTime;
	}
}
