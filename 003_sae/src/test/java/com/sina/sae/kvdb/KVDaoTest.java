/*
 * Exercises KVDao against a Derby database kept in a temporary folder. The class rule creates the
 * folder before openDatabase points derby.system.home at it and takes the singleton, and each test
 * starts from an empty SAE_KV table because emptyTable drops and recreates it. Values go in as
 * Java-serialized bytes through ser. The tests check that the read methods hand back deserialized
 * objects, that set refuses an existing key, and how the range commands treat their two inclusive
 * flags and their count.
 */
package com.sina.sae.kvdb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KVDaoTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	static KVDao dao;

	@BeforeClass
	public static void openDatabase() throws Exception {
		// Set before the first getInstance call, so that Derby, which reads derby.system.home when
		// it boots, keeps its files in the temporary folder.
		System.setProperty("derby.system.home", home.getRoot().getPath());
		dao = KVDao.getInstance();
		// getInstance alone must leave SAE_KV in place, since no createTable call comes before
		// this check.
		assertTrue("table made on first use", dao.checkTableExist("SAE_KV"));
	}

	@Before
	public void emptyTable() {
		// Dropping and recreating before every test keeps keys from carrying over, and gives the
		// table back after dropTableRemovesIt removes it.
		dao.dropTable();
		dao.createTable();
	}

	/**
	 * Plain Java serialization, the format KVUtil.ByteToObject reads back.
	 */
	static byte[] ser(Object o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ObjectOutputStream(bos).writeObject(o);
		return bos.toByteArray();
	}

	/**
	 * Stores each key with the serialized string "v-" plus the key, and fails the test if any set
	 * returns false.
	 */
	void put(String... keys) throws Exception {
		for (String k : keys)
			assertTrue(dao.set(k, ser("v-" + k)));
	}

	/**
	 * Keys are compared as sorted sets, so the assertions don't depend on the map's iteration
	 * order.
	 */
	static TreeSet<String> keys(Map<String, Object> m) {
		return new TreeSet<String>(m.keySet());
	}

	static TreeSet<String> set(String... s) {
		return new TreeSet<String>(Arrays.asList(s));
	}

	@Test
	public void setGetReplaceDeleteAndExists() throws Exception {
		assertTrue(dao.set("a", ser(Arrays.asList(1, 2))));
		assertEquals(Arrays.asList(1, 2), dao.get("a"));
		// set only inserts: on a key already there it returns false.
		assertFalse("a key already there", dao.set("a", ser("again")));
		assertTrue(dao.checkKeyExist("a"));
		assertTrue(dao.replace("a", ser(7L)));
		assertEquals(7L, dao.get("a"));
		// replace on a missing key returns false.
		assertFalse(dao.replace("missing", ser(1)));
		assertTrue(dao.delete("a"));
		assertFalse(dao.checkKeyExist("a"));
		assertNull(dao.get("a"));
		// A second delete of the same key returns false.
		assertFalse(dao.delete("a"));
	}

	@Test
	public void getMultiAsObjectsAndStrings() throws Exception {
		dao.set("m1", ser(1));
		dao.set("m2", ser(new StringBuilder("sb")));
		// Missing keys are left out of the map: three keys are asked for and two come back.
		Map<String, Object> objects = dao.getMulti(new String[] { "m1", "m2", "none" }, false);
		assertEquals(2, objects.size());
		assertEquals(1, objects.get("m1"));
		assertTrue(objects.get("m2") instanceof StringBuilder);
		// With the flag true the value comes back as a String, so the StringBuilder "sb" equals
		// the String "sb".
		assertEquals("sb", dao.getMulti(new String[] { "m2" }, true).get("m2"));
	}

	@Test
	public void getPkrByPrefixCountAndStartAfter() throws Exception {
		put("p1", "p2", "p3", "p4", "p5", "q1");
		// q1 has another prefix and is left out.
		assertEquals(set("p1", "p2", "p3", "p4", "p5"), keys(dao.getPkr("p", 10, true, null)));
		assertEquals(2, dao.getPkr("p", 2, true, null).size());
		// The last argument starts the result after the key given: after p3 come only p4 and p5.
		Map<String, Object> after = dao.getPkr("p", 10, true, "p3");
		assertEquals(set("p4", "p5"), keys(after));
		assertEquals("v-p4", after.get("p4"));
		// With the third argument false, get on p1 yields null.
		assertNull(dao.getPkr("p", 10, false, null).get("p1"));
	}

	@Test
	public void rgetWithAndWithoutEnds() throws Exception {
		put("k1", "k2", "k3", "k4", "k5");
		assertEquals(set("k1", "k2", "k3", "k4", "k5"), keys(dao.rgetCommand("k1", "k5", true, true, 10)));
		// With both ends excluded, k1 to k5 yields k2, k3 and k4.
		assertEquals(set("k2", "k3", "k4"), keys(dao.rgetCommand("k1", "k5", false, false, 10)));
		// The count is taken from the low end of the range: with k1 excluded and a count of 3, k5
		// is cut off.
		assertEquals(set("k2", "k3", "k4"), keys(dao.rgetCommand("k1", "k5", false, true, 3)));
		assertEquals(set("k1", "k2"), keys(dao.rgetCommand("k1", "k5", true, false, 2)));
		// The ends need not exist as keys: k0 to k9 covers k1 to k5, and the count of 3 keeps k1
		// to k3.
		assertEquals(set("k1", "k2", "k3"), keys(dao.rgetCommand("k0", "k9", false, false, 3)));
		assertEquals("v-k3", dao.rgetCommand("k3", "k3", true, true, 1).get("k3"));
	}

	@Test
	public void rdelWithAndWithoutEnds() throws Exception {
		put("k1", "k2", "k3", "k4", "k5");
		// rdelCommand returns how many rows it deleted: with exclusive ends, k1 to k3 deletes only
		// k2.
		assertEquals(Integer.valueOf(1), dao.rdelCommand("k1", "k3", false, false, 10));
		assertEquals(set("k1", "k3", "k4", "k5"), keys(dao.rgetCommand("k0", "k9", true, true, 10)));
		// With a count of 2, k3 and k4 go and k5 stays, as the next check shows.
		assertEquals(Integer.valueOf(2), dao.rdelCommand("k3", "k5", true, true, 2));
		assertEquals(set("k1", "k5"), keys(dao.rgetCommand("k0", "k9", true, true, 10)));
		// Excluding k0 and including k5 removes the last two keys, k1 and k5, and leaves the table
		// empty.
		assertEquals(Integer.valueOf(2), dao.rdelCommand("k0", "k5", false, true, 10));
		assertTrue(dao.rgetCommand("k0", "k9", true, true, 10).isEmpty());
	}

	@Test
	public void dropTableRemovesIt() throws Exception {
		put("d1");
		dao.dropTable();
		// Once the table is gone, set returns false and get returns null rather than throwing.
		assertFalse(dao.checkTableExist("SAE_KV"));
		assertFalse(dao.set("d2", ser(2)));
		assertNull(dao.get("d1"));
	}
}
