package com.sina.sae.memcached;

import static org.junit.Assert.*;

import com.sina.sae.exception.NotInitializeException;
import com.sina.sae.memcached.ConnectorPool.Connector;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaeMemcacheTest {

	static final String[] SERVERS = { "127.0.0.1:11211", "127.0.0.1:11212" };
	static SaeMemcache mc;

	@BeforeClass
	public static void setUp() {
		// a server that can't be reached fails the pool, which is made again on the next try
		try {
			// Nothing is expected to listen on port 9, so creating this pool fails.
			new SaeMemcache(new String[] { SERVERS[0], "127.0.0.1:9" });
			fail("no CreateConnectorException");
		} catch (CreateConnectorException e) {
		}
		mc = new SaeMemcache(SERVERS);
		mc.init();
		assertTrue(mc.set("pool", "made again"));
		assertTrue(mc.flushAll());
	}

	@Test
	public void everyCallBeforeInitThrows() {
		// Never initialised, so each of the ten calls must throw NotInitializeException.
		SaeMemcache raw = new SaeMemcache(SERVERS);
		Runnable[] calls = { () -> raw.set("k", 1), () -> raw.add("k", 1), () -> raw.replace("k", 1),
				() -> raw.get("k"), () -> raw.delete("k"), () -> raw.incr("k", 1), () -> raw.decr("k", 1),
				() -> raw.getMulti(new String[] { "k" }), () -> raw.stats(), () -> raw.flushAll() };
		for (Runnable call : calls) {
			try {
				call.run();
				fail("no NotInitializeException");
			} catch (NotInitializeException e) {
			}
		}
	}

	@Test
	public void everyFlaggedTypeReadsBackEqual() {
		// assertEquals uses equals, so a value that comes back as another boxed type, such as Long
		// for Integer, would fail.
		Object[] values = { true, (byte) 7, (short) 300, 'x', 42, 1L << 40, 1.5f, 2.25d, "text 中文",
				new java.util.ArrayList<String>(Arrays.asList("a", "b")) };
		for (int i = 0; i < values.length; i++) {
			assertTrue(mc.set("type" + i, values[i]));
			assertEquals(values[i], mc.get("type" + i));
		}
		// The byte array is compared by content, since equals on arrays only compares identity.
		assertTrue(mc.set("bytes", new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) mc.get("bytes"));
	}

	@Test
	public void largeValueIsStoredCompressed() throws Exception {
		char[] big = new char[5000];
		Arrays.fill(big, 'z');
		String value = new String(big);
		assertTrue(mc.set("big", value));
		assertEquals(value, mc.get("big"));

		Connector c = ConnectorPool.getInstance().getConnector("big");
		try {
			// The raw VALUE line is key, flags and byte count: the flags must carry the
			// compression bit, and the count must be under the 5000-character original.
			c.send("get big\r\n".getBytes());
			String[] info = c.readLine().split(" ");
			assertTrue(TransformUtil.isUseDecompress(Integer.parseInt(info[2])));
			assertTrue(Integer.parseInt(info[3]) < 5000);
			// The body, its CRLF and END are read so that the connector goes back to the pool with
			// nothing left unread.
			c.read(new byte[Integer.parseInt(info[3])]);
			c.readEOF();
			assertEquals("END", c.readLine());
		} finally {
			ConnectorPool.getInstance().RecoveryConnector(c);
		}
	}

	@Test
	public void addReplaceDelete() {
		mc.delete("ard");
		// replace fails on a missing key, and add fails on a key that is present.
		assertFalse(mc.replace("ard", "r0"));
		assertTrue(mc.add("ard", "a1"));
		assertFalse(mc.add("ard", "a2"));
		assertEquals("a1", mc.get("ard"));
		assertTrue(mc.replace("ard", "r1"));
		assertEquals("r1", mc.get("ard"));
		assertTrue(mc.delete("ard"));
		assertNull(mc.get("ard"));
		assertFalse(mc.delete("ard"));
	}

	@Test
	public void incrDecr() {
		mc.delete("counter");
		// Both incr and decr answer -1 when the counter is missing.
		assertEquals(-1, mc.incr("counter", 1));
		assertEquals(-1, mc.decr("counter", 1));
		mc.set("counter", 10);
		assertEquals(15, mc.incr("counter", 5));
		assertEquals(12, mc.decr("counter", 3));
		assertEquals(Integer.valueOf(12), mc.get("counter"));
		// the server pads a number that gets shorter with spaces
		assertEquals(9, mc.decr("counter", 3));
		// 12 - 3 = 9 is one digit shorter, yet it must still read back as Integer 9.
		assertEquals(Integer.valueOf(9), mc.get("counter"));
	}

	@Test
	public void getMultiSpansServers() {
		String[] keys = new String[20];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = "multi" + i;
			mc.set(keys[i], i);
		}
		mc.delete("multi3");
		Map<String, Object> got = mc.getMulti(keys);
		// 20 keys set and one deleted leaves 19 found, with the keys spread over both servers.
		assertEquals(19, got.size());
		assertEquals(7, got.get("multi7"));
		assertFalse(got.containsKey("multi3"));
	}

	@Test(timeout = 10000)
	public void getMultiEndsOnTheServersClientError() {
		char[] longKey = new char[300];
		Arrays.fill(longKey, 'k');
		// A 300-character key exceeds memcached's 250-byte key limit, so the server answers with
		// an error; getMulti must return empty rather than hang, which the timeout guards.
		assertTrue(mc.getMulti(new String[] { new String(longKey) }).isEmpty());
	}

	@Test(timeout = 10000)
	public void slotDropsAnExtraConnectorAndTakesAndPutsItsOwnAgain() throws Exception {
		ConnectorPool.Slot slot = new ConnectorPool.Slot(0);
		// MAX_SLOT_NUM + 1 puts, where the extra one is dropped instead of blocking.
		for (int i = 0; i <= ConnectorPool.MAX_SLOT_NUM; i++)
			slot.put(new Connector("127.0.0.1", "11211"));
		Connector[] own = new Connector[ConnectorPool.MAX_SLOT_NUM];
		// Taking MAX_SLOT_NUM connectors back out and putting them again must not block either.
		for (int i = 0; i < own.length; i++)
			own[i] = slot.take();
		for (Connector c : own)
			slot.put(c);
	}

	@Test
	public void statsAreSummedOverServers() throws Exception {
		long pids = 0;
		for (String s : SERVERS) {
			String[] hp = s.split(":");
			// Each server's pid is read directly through StatsFuture; the client's stats sum
			// numeric fields over servers, so pid equals this total.
			pids += (Long) new ConnectorPool.StatsFuture(new Connector(hp[0], hp[1])).call().get("pid");
		}
		Map<String, String> stats = mc.stats();
		assertEquals(Long.toString(pids), stats.get("pid"));
		// version is not a number, so only its presence is checked.
		assertNotNull(stats.get("version"));
	}

	@Test
	public void flushAllEmptiesEveryServer() {
		mc.set("f1", "x");
		mc.set("f2", "y");
		assertTrue(mc.flushAll());
		assertNull(mc.get("f1"));
		assertNull(mc.get("f2"));
	}
}
