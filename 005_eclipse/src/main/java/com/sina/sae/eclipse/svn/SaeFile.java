package com.sina.sae.eclipse.svn;

/**
 * One file to deploy: its name, its path in the war, the alias it is committed under, its path
 * on disk, and the operation ("A" add, "D" delete).
 */
public class SaeFile {

	private String fileName;
	private String filePath;
	private String fileAlias;
	private String realPath;
	private String process;

	/**
	 * fileName and realPath are fixed at construction, while filePath, fileAlias and process have
	 * setters. Nothing here checks that process is "A" or "D".
	 */
	public SaeFile(String fileName, String filePath, String fileAlias,
			String realPath, String process) {
		this.fileName = fileName;
		this.filePath = filePath;
		this.fileAlias = fileAlias;
		this.realPath = realPath;
		this.process = process;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileAlias() {
		return fileAlias;
	}

	public void setFileAlias(String fileAlias) {
		this.fileAlias = fileAlias;
	}

	public String getRealPath() {
		return realPath;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}
}
