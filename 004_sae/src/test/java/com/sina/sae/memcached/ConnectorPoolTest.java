/*
 * Tests ConnectorPool against two memcached servers that must already be running locally on the
 * ports in SERVERS. The pool is the shared singleton and is initialized once for the class. Each
 * key is routed to one server, and each thread gets its own cached connector for a key, while
 * getAllConnector opens new ones. Raw text-protocol commands go through Connector.send, so the
 * tests read the replies line by line and check how the futures parse get, stats and flush
 * replies.
 */
package com.sina.sae.memcached;

import static org.junit.Assert.*;

import com.sina.sae.memcached.ConnectorPool.Connector;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectorPoolTest {

	static final String[] SERVERS = { "127.0.0.1:11211", "127.0.0.1:11212" };
	/**
	 * The singleton is shared, so the list passed in init stays in force for every test.
	 */
	static ConnectorPool pool = ConnectorPool.getInstance();

	@BeforeClass
	public static void init() {
		pool.initialize(SERVERS);
	}

	/**
	 * Connects straight to one server outside the pool, so closing this connector or leaving it
	 * mid-reply doesn't touch the pool's per-thread connectors.
	 */
	static Connector fresh(int i) {
		String[] hp = SERVERS[i].split(":");
		return new Connector(hp[0], hp[1]);
	}

	/**
	 * Sends a set command as a header with key, flag, expiry 0 and byte count, then the data and a
	 * CRLF, and returns the reply line, such as STORED.
	 */
	static String set(Connector c, String key, int flag, byte[] data) throws Exception {
		c.send(("set " + key + " " + flag + " 0 " + data.length + "\r\n").getBytes());
		c.send(data);
		c.send("\r\n".getBytes());
		return c.readLine();
	}

	@Test
	public void keysRouteToOneServerAndOneConnectorPerThread() throws Exception {
		Set<Integer> ports = new HashSet<Integer>();
		for (int i = 0; i < 50; i++) {
			Connector c = pool.getConnector("key" + i);
			// Asking twice for the same key on one thread returns the same connector object.
			assertSame(c, pool.getConnector("key" + i));
			ports.add(c.getRemotePort());
		}
		// Fifty keys reach both servers, so routing depends on the key.
		assertEquals("keys spread over both servers", 2, ports.size());

		Connector mine = pool.getConnector("key1");
		Connector[] other = new Connector[2];
		// A second thread gets its own connector for key1, the same one on both of its calls and
		// to the same server port as this thread's.
		Thread t = new Thread(() -> {
			other[0] = pool.getConnector("key1");
			other[1] = pool.getConnector("key1");
		});
		t.start();
		t.join();
		assertSame(other[0], other[1]);
		assertNotSame(mine, other[0]);
		assertEquals(mine.getRemotePort(), other[0].getRemotePort());
	}

	@Test
	public void getAllConnectorOpensOnePerServerAndRecovery() throws Exception {
		Connector[] all = pool.getAllConnector();
		assertEquals(2, all.length);
		assertEquals(11211, all[0].getRemotePort());
		assertEquals(11212, all[1].getRemotePort());
		// Each getAllConnector call opens new connectors, in the order of the server list.
		assertNotSame(all[0], pool.getAllConnector()[0]);
		// RecoveryConnector returns false for null and true for a connector the pool handed out.
		assertFalse(pool.RecoveryConnector(null));
		assertTrue(pool.RecoveryConnector(all[0]));
	}

	@Test
	public void aServerThatIsDownFailsWithoutInterruptingTheCaller() {
		// the pool reads the caller's server list as it is now
		String up = SERVERS[1];
		// The test points the second entry at a port with no server and restores it in finally, so
		// later tests see both servers again.
		SERVERS[1] = "127.0.0.1:9";
		try {
			pool.getAllConnector();
			fail("no GetConnectorException");
		} catch (GetConnectorException e) {
		} finally {
			SERVERS[1] = up;
		}
		// Failing to connect must not leave the interrupt flag set; Thread.interrupted also clears
		// the flag for later tests.
		assertFalse(Thread.interrupted());
	}

	@Test
	public void connectorSendsAndReads() throws Exception {
		Connector c = pool.getConnector("plain");
		// The value holds a CRLF in its middle, so its end is fixed by the byte count 8 in the
		// header and not by a line end; flag 9 comes back unchanged.
		assertEquals("STORED", set(c, "plain", 9, "abc\r\ndef".getBytes()));
		c.send("get plain\r\n".getBytes());
		assertEquals("VALUE plain 9 8", c.readLine());
		byte[] buf = new byte[8];
		// read fills the buffer with the data bytes, and readEOF sits between the data and the END
		// line, where the reply has a CRLF.
		c.read(buf);
		assertEquals("abc\r\ndef", new String(buf));
		c.readEOF();
		assertEquals("END", c.readLine());
		Connector closing = fresh(0);
		closing.close();
		try {
			// After close, readLine throws IOException.
			closing.readLine();
			fail("read after close");
		} catch (java.io.IOException e) {
		}
	}

	@Test
	public void futuresGetMultiStatsAndFlush() throws Exception {
		Connector c = fresh(1);
		set(c, "m1", 5, "12".getBytes());
		set(c, "m2", TransformUtil.setCompressFlag(9), TransformUtil.compress("zipped value".getBytes()));
		// The future opens its own fresh connector to the same server, and the key the server
		// doesn't have is left out, so the map has two entries.
		Map<String, Object> got = new ConnectorPool.ConnectorFuture(fresh(1), "get m1 m2 nothing\r\n").call();
		assertEquals(12, got.get("m1"));
		assertEquals("zipped value", got.get("m2"));
		assertEquals(2, got.size());

		Map<String, Object> stats = new ConnectorPool.StatsFuture(fresh(1), "ak").call();
		// Stats values are typed from their text: whole numbers as Long, decimals as Double, the
		// rest as String.
		assertTrue(stats.get("pid") instanceof Long);
		assertTrue(stats.get("rusage_user") instanceof Double);
		assertTrue(stats.get("version") instanceof String);

		assertTrue(new ConnectorPool.FlushFuture(fresh(1), "ak").call());
		// After the flush neither key is there.
		assertTrue(new ConnectorPool.ConnectorFuture(fresh(1), "get m1 m2\r\n").call().isEmpty());
	}

	@Test(timeout = 10000)
	public void getMultiEndsOnTheServersClientError() throws Exception {
		char[] longKey = new char[300];
		java.util.Arrays.fill(longKey, 'k');
		// A 300-character key is too long for the server, which answers with a client error
		// instead of END; the call must still return, empty, within the timeout.
		assertTrue(new ConnectorPool.ConnectorFuture(fresh(0), "get " + new String(longKey) + "\r\n").call().isEmpty());
	}
}
