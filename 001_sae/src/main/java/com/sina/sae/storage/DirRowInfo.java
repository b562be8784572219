/*
 * Plain holder for one listed folder: its own name and its full name, both filled in by whatever
 * builds the listing.
 */
package com.sina.sae.storage;

/**
 * 目录信息
 */
public class DirRowInfo {

	private String name;
	private String fullName;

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
}
