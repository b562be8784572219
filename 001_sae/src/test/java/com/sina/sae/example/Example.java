/*
 * Runs SaeStorage end to end against a folder under target. It writes four files into the domain
 * docs, two of them inside a notes subfolder. It then lists them by pattern and by path, reads one
 * back, and prints the domain's capacity, file count and URL. Last, it tries a name that climbs
 * out of the domain to show the refusal and its errno.
 */
package com.sina.sae.example;

import com.sina.sae.storage.DataInfo;
import com.sina.sae.storage.DirRowInfo;
import com.sina.sae.storage.FileRowInfo;
import com.sina.sae.storage.SaeStorage;

import java.io.File;

/**
 * 001_sae's example: writes, lists and reads back files in a storage folder of its own
 * (target/example-storage), and prints them.
 */
public class Example {

	public static void main(String[] args) {
		String folder = new File("target/example-storage").getAbsolutePath();
		// The fourth argument is the root folder, and files land in root/exampleapp/docs, the same
		// layout SaeStorageTest finds as root/app/dom.
		SaeStorage storage = new SaeStorage("ak", "sk", "exampleapp", folder);
		storage.write("docs", "readme.txt", "stored through SaeStorage");
		storage.write("docs", "notes/monday.txt", "first note");
		storage.write("docs", "notes/tuesday.txt", "second note");
		storage.write("docs", "data.bin", new byte[] { 1, 2, 3, 4 });

		System.out.println("storage folder: " + folder);
		System.out.println("getList(docs, *.txt): " + storage.getList("docs", "*.txt", 10, 0));
		DataInfo info = storage.getListByPath("docs");
		for (DirRowInfo d : info.getDir())
			System.out.println("dir  " + d.getName());
		for (FileRowInfo f : info.getFile())
			System.out.println("file " + f.getName() + " " + f.getLength() + " bytes");
		System.out.println("read readme.txt: " + new String(storage.read("docs", "readme.txt")));
		System.out.println("capacity " + storage.getDomainCapacity("docs") + " bytes in " + storage.getFilesNum("docs", "") + " files");
		System.out.println("url: " + storage.getUrl("docs", "readme.txt"));
		// SaeStorageTest expects a climbing name such as ../other/x.txt to be refused with false
		// and errno -102, so this line shows that case.
		System.out.println("write ../escape.txt: " + storage.write("docs", "../escape.txt", "x") + " errno " + storage.getErrno());
	}
}
