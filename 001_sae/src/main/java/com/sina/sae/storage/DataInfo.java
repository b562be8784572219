/*
 * Carries a listing's result: lists of folders and files that start empty and are filled in place
 * through their getters, plus two counts that are set separately from the lists.
 */
package com.sina.sae.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * getListByPath的结果: the folders and files found, and their counts.
 */
public class DataInfo {

	private List<DirRowInfo> dir = new ArrayList<DirRowInfo>();
	private List<FileRowInfo> file = new ArrayList<FileRowInfo>();
	/**
	 * This count is not derived from the list, so whoever fills the list must also set it.
	 */
	private int dirNum;
	private int fileNum;

	public List<DirRowInfo> getDir() {
		return dir;
	}

	public List<FileRowInfo> getFile() {
		return file;
	}

	public int getDirNum() {
		return dirNum;
	}

	public void setDirNum(int dirNum) {
		this.dirNum = dirNum;
	}

	public int getFileNum() {
		return fileNum;
	}

	public void setFileNum(int fileNum) {
		this.fileNum = fileNum;
	}
}
