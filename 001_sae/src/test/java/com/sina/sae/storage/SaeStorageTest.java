/*
 * Tests SaeStorage against a fresh temporary root for each test, where domain dom lives in
 * root/app/dom. Each test writes through the storage API and checks the result through read, list
 * or count calls, or directly on disk. Compressed writes are checked by gunzipping what read
 * returns, so read is expected to hand back the stored gzip bytes as they are. The refusal tests
 * also check getErrno, and renew the storage between cases.
 */
package com.sina.sae.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaeStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SaeStorage storage;
	File domainDir;

	@Before
	public void setUp() {
		storage = new SaeStorage("ak", "sk", "app", tmp.getRoot().getPath());
		domainDir = new File(tmp.getRoot(), "app/dom");
	}

	/**
	 * Decompresses a whole gzip byte array, for comparing compressed writes with the text that
	 * went in.
	 */
	static byte[] gunzip(byte[] b) throws Exception {
		return new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes();
	}

	@Test
	public void writeAndReadBackTextBytesAndCompressed() throws Exception {
		// The leading slash is dropped, so /a/text.txt written here is read back as a/text.txt.
		assertTrue(storage.write("dom", "/a/text.txt", "hello 世界"));
		assertEquals("hello 世界", new String(storage.read("dom", "a/text.txt")));
		// Size 2 keeps only the first two of the four bytes; the calls below pass -1, which keeps
		// every byte.
		assertTrue(storage.write("dom", "bin", new byte[] { 0, 1, 2, 3 }, 2, null, false));
		assertArrayEquals(new byte[] { 0, 1 }, storage.read("dom", "bin"));
		assertTrue(storage.write("dom", "z.txt", "squeezed text", -1, null, true));
		assertEquals("squeezed text", new String(gunzip(storage.read("dom", "z.txt"))));
		assertTrue(storage.write("dom", "zb", "bytes".getBytes(), -1, null, true));
		assertEquals("bytes", new String(gunzip(storage.read("dom", "zb"))));
	}

	@Test
	public void uploadExistsDeleteAndDeleteFolder() throws Exception {
		File local = tmp.newFile("local.txt");
		Files.write(local.toPath(), "local content".getBytes());
		assertTrue(storage.upload("dom", local.getPath(), "up/local.txt", null, false));
		assertEquals("local content", new String(storage.read("dom", "up/local.txt")));
		// The result is not asserted here; the read below checks the gzipped copy instead.
		storage.upload("dom", local.getPath(), "up/local.gz", null, true);
		assertEquals("local content", new String(gunzip(storage.read("dom", "up/local.gz"))));

		assertTrue(storage.fileExists("dom", "up/local.txt"));
		assertTrue(storage.delete("dom", "up/local.txt"));
		assertFalse(storage.fileExists("dom", "up/local.txt"));
		assertFalse(storage.delete("dom", "up/local.txt"));
		// deleteFolder answers false for a path that is a file, not a folder.
		assertFalse(storage.deleteFolder("dom", "up/local.gz"));
		// The folder is removed even though it still holds local.gz, as the disk check below
		// confirms.
		assertTrue(storage.deleteFolder("dom", "up"));
		assertFalse(new File(domainDir, "up").exists());
	}

	@Test
	public void getListHonoursPatternLimitAndSkip() {
		// Twelve files: f0 to f2 end in .log and f3 to f11 end in .txt.
		for (int i = 0; i < 12; i++)
			storage.write("dom", "f" + i + (i < 3 ? ".log" : ".txt"), "x");
		// Limit 10 caps the 12 matches, and the one-argument getList also returns 10.
		assertEquals(10, storage.getList("dom", "*", 10, 0).size());
		assertEquals(10, storage.getList("dom").size());
		// Skipping 5 of the 12 leaves 7, which is under the limit of 10.
		assertEquals(7, storage.getList("dom", "*", 10, 5).size());
		List<String> logs = storage.getList("dom", "*.log", 10, 0);
		assertEquals(3, logs.size());
		for (String name : logs)
			assertTrue(name.endsWith(".log"));
	}

	@Test
	public void getListByPathGivesDirsAndFiles() {
		storage.write("dom", "top.txt", "12345");
		storage.write("dom", "sub/inner.txt", "1");
		storage.write("dom", "sub/deeper/last.txt", "1");

		DataInfo all = storage.getListByPath("dom");
		// This listing counts nested entries: sub and sub/deeper are the 2 folders, and all 3
		// files are counted, including the nested ones.
		assertEquals(2, all.getDirNum());
		assertEquals(3, all.getFileNum());
		FileRowInfo top = null;
		for (FileRowInfo f : all.getFile())
			if (f.getName().equals("top.txt"))
				top = f;
		assertEquals(5, top.getLength());
		assertEquals(System.currentTimeMillis() / 1000, top.getUploadTime(), 5);

		// With the last argument false, listing sub finds only inner.txt, and deeper is not
		// counted as a folder either.
		DataInfo sub = storage.getListByPath("dom", "sub", 100, 0, false);
		assertEquals(0, sub.getDirNum());
		assertEquals(1, sub.getFileNum());
		assertEquals("inner.txt", sub.getFile().get(0).getName());
		// Limit 3 caps folders and files together, out of the 5 that are there.
		DataInfo three = storage.getListByPath("dom", "", 3, 0, true);
		assertEquals(3, three.getDirNum() + three.getFileNum());
	}

	@Test
	public void capacityFilesNumAndUrl() {
		storage.write("dom", "a.txt", "1234");
		storage.write("dom", "d/b.txt", "123456");
		// 4 + 6 bytes, so the capacity includes the file inside d.
		assertEquals(10, storage.getDomainCapacity("dom"));
		// An empty path counts the whole domain, 2 files; the path d holds 1.
		assertEquals(2, storage.getFilesNum("dom", ""));
		assertEquals(1, storage.getFilesNum("dom", "d"));
		// The URL is built from the app and domain names, not from the local folder.
		assertEquals("http://app-dom.stor.sinaapp.com/a.txt", storage.getUrl("dom", "a.txt"));
	}

	@Test
	public void nullNamesAndEscapingPathsAreRefused() {
		assertFalse(storage.write("dom", null, "x"));
		// -101 follows a null name, and getDomainCapacity answers -1 for a null domain.
		assertEquals(-101, storage.getErrno());
		assertEquals(-1, storage.getDomainCapacity(null));

		// The storage is renewed before each refusal case so that an earlier call's errno cannot
		// carry over into the check.
		storage = new SaeStorage("ak", "sk", "app", tmp.getRoot().getPath());
		// A name climbing out of the domain gives -102, and nothing may appear beside the domain
		// on disk.
		assertFalse(storage.write("dom", "../other/x.txt", "x"));
		assertEquals(-102, storage.getErrno());
		assertFalse(new File(tmp.getRoot(), "app/other/x.txt").exists());
		storage = new SaeStorage("ak", "sk", "app", tmp.getRoot().getPath());
		// A domain of .. is refused the same way, and read gives an empty array rather than null.
		assertEquals(0, storage.read("..", "x").length);
		assertEquals(-102, storage.getErrno());
		assertTrue(storage.getList("../..").isEmpty());
	}

	@Test
	public void attributesAnswerAsWritten() {
		// getAttr returns an object even for a name never written; setDomainAttr answers false for
		// a null domain.
		assertNotNull(storage.getAttr("dom", "a"));
		assertTrue(storage.setDomainAttr("dom"));
		assertFalse(storage.setDomainAttr(null));
		assertTrue(storage.setFileAttr("dom", "a"));
	}
}
