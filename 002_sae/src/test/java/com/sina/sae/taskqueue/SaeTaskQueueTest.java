/*
 * Tests SaeTaskQueue against an HTTP server started on a free port before each test. The handler
 * records each request's path, arrival time, headers and body in hits. It then waits on release
 * before answering 404 for paths starting with /missing and 200 otherwise. A cached thread pool
 * lets requests be handled at once, which the delay and length tests need. The tests cover the
 * posted forms and signed headers, delays counted from push, failure codes, a second push, and the
 * counts of running tasks.
 */
package com.sina.sae.taskqueue;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SaeTaskQueueTest {

	/** What reached the app: path, arrival in ms after start, headers, body. */
	static class Hit {
		String path;
		/**
		 * Milliseconds after start, which a test may reset just before push.
		 */
		long at;
		com.sun.net.httpserver.Headers headers;
		String body;
	}

	HttpServer server;
	String base;
	/**
	 * The handler adds from server threads while the test thread reads, hence a concurrent list.
	 */
	List<Hit> hits = new CopyOnWriteArrayList<Hit>();
	/**
	 * With a count of zero, await returns at once; one test swaps in a latch of 1 to hold
	 * requests.
	 */
	CountDownLatch release = new CountDownLatch(0);
	long start = System.currentTimeMillis();

	@Before
	public void startApp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Hit h = new Hit();
			h.path = ex.getRequestURI().getPath();
			h.at = System.currentTimeMillis() - start;
			h.headers = ex.getRequestHeaders();
			h.body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			hits.add(h);
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(h.path.startsWith("/missing") ? 404 : 200, -1);
			ex.close();
		});
		// The default executor handles one exchange at a time, so held or delayed requests would
		// queue behind each other.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopApp() {
		server.stop(0);
	}

	/**
	 * Returns the first hit on the path, and fails the test if no request reached it.
	 */
	Hit hit(String path) {
		for (Hit h : hits)
			if (h.path.equals(path))
				return h;
		fail("not posted: " + path);
		return null;
	}

	@Test
	public void pushPostsEveryFormOfTaskSignedAndEncoded() throws Exception {
		SaeTaskQueue queue = new SaeTaskQueue("q");
		// Credentials are set after construction here instead of through the three-argument
		// constructor.
		queue.setAuth("ak1", "sk1");
		queue.addTask(base + "/plain");
		TaskQueueItem item = new TaskQueueItem();
		item.setUrl(base + "/item");
		item.setPostStr(new LinkedHashMap<String, String>(Map.of("k", "v")));
		queue.addTask(Arrays.asList(item));
		Map<String, String> post = new LinkedHashMap<String, String>();
		post.put("a", "x&y=z");
		post.put("name", "中文 ok");
		// prior is true and the delay is -3; the body must decode back to the same map, so the &
		// and = inside values and the non-ASCII text are URL-encoded.
		queue.addTask(base + "/data", post, true, -3);
		assertTrue(queue.push());
		assertEquals(0, queue.getErrno());
		assertEquals("success!", queue.getErrmsg());
		assertEquals(3, hits.size());
		assertEquals("k=v", hit("/item").body);

		Hit h = hit("/data");
		Map<String, String> got = new LinkedHashMap<String, String>();
		for (String pair : h.body.split("&")) {
			String[] nv = pair.split("=");
			got.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
		}
		assertEquals(post, got);
		String ts = h.headers.getFirst("TimeStamp");
		// TimeStamp is yyyy-MM-dd HH:mm:ss with a 00 to 23 hour.
		assertTrue(ts, ts.matches("\\d{4}-\\d\\d-\\d\\d ([01]\\d|2[0-3]):\\d\\d:\\d\\d"));
		assertEquals("ak1", h.headers.getFirst("ACCESSKEY"));
		// Signature is the HMAC of ACCESSKEY, the key, TIMESTAMP and the timestamp joined, under
		// the secret key.
		assertEquals(TaskQueueUtil.calcSignature("ACCESSKEYak1TIMESTAMP" + ts, "sk1"), h.headers.getFirst("Signature"));
		assertEquals("SAE Online Platform", h.headers.getFirst("User-Agent"));
		assertEquals("application/x-www-form-urlencoded", h.headers.getFirst("Content-Type"));
	}

	@Test
	public void delaysCountFromPushNotFromEachOther() {
		SaeTaskQueue queue = new SaeTaskQueue("ak", "sk", "q");
		queue.addTask(base + "/one", null, false, 1);
		queue.addTask(base + "/two", null, false, 2);
		// Reset here so that arrival times count from push rather than from test construction.
		start = System.currentTimeMillis();
		assertTrue(queue.push());
		// Delays of 1 and 2 seconds, with 50 ms of slack; /two arriving under 2800 shows the
		// delays run side by side instead of adding up to 3 seconds.
		assertTrue(hit("/one").at >= 950);
		assertTrue(hit("/two").at >= 1950);
		assertTrue("posted at " + hit("/two").at, hit("/two").at < 2800);
	}

	@Test
	public void failedPostGivesFalseAndHttpCodeAndSecondPushSendsOnlyNewTasks() {
		SaeTaskQueue queue = new SaeTaskQueue("q");
		queue.addTask(base + "/first");
		queue.addTask(base + "/missing", null, false, 1);
		// /missing answers 404, so push returns false, and errno and errmsg carry the HTTP code
		// and reason phrase.
		assertFalse(queue.push());
		assertEquals(404, queue.getErrno());
		assertEquals("Not Found", queue.getErrmsg());

		queue.addTask(base + "/second");
		assertTrue(queue.push());
		// Three hits in all: the second push posts only /second and does not resend the two
		// earlier tasks.
		assertEquals(3, hits.size());
		assertEquals("/second", hits.get(2).path);
	}

	@Test
	public void lengthsCountTheTasksRunningNow() throws Exception {
		// The handler now holds each request until countDown, keeping both tasks running.
		release = new CountDownLatch(1);
		SaeTaskQueue queue = new SaeTaskQueue("q");
		assertEquals(0, queue.getCurLength());
		// 256 slots are free while nothing runs.
		assertEquals(256, queue.getLeftLength());
		queue.addTask(base + "/slow");
		queue.addTask(base + "/slow2");
		// push waits for its posts, so it runs on another thread while the test reads the counts.
		Thread pusher = new Thread(queue::push);
		pusher.start();
		while (hits.size() < 2)
			Thread.sleep(10);
		assertEquals(2, queue.getCurLength());
		// 256 - 2 running = 254.
		assertEquals(254, queue.getLeftLength());
		release.countDown();
		pusher.join();
		// a task counts until its thread has finished with it, just after its result is handed back
		for (int i = 0; i < 100 && queue.getCurLength() > 0; i++)
			Thread.sleep(10);
		assertEquals(0, queue.getCurLength());
		assertEquals(256, queue.getLeftLength());
	}
}
