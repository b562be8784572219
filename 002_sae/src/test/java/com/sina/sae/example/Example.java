/*
 * Shows SaeMemcache and SaeTaskQueue working against local services. It round-trips six values of
 * different types through memcached after init(), printing each with its class to show the type
 * survives, then increments a counter, multi-gets three keys and reads stats. It then starts an
 * HTTP server on a free port whose handler prints each request's path, ACCESSKEY and TimeStamp
 * headers and body. Finally it pushes a plain task and one with form data and a one-second delay,
 * and prints push's result.
 */
package com.sina.sae.example;

import com.sina.sae.memcached.SaeMemcache;
import com.sina.sae.taskqueue.SaeTaskQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * 002_sae's example: stores values in the local memcached and prints them as read back, then
 * pushes two tasks to a small HTTP server of its own and prints what arrived.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SaeMemcache mc = new SaeMemcache();
		mc.init();
		// The last value is 2000 x characters, made from a char array of zeros with each zero
		// replaced.
		Object[] values = { true, 42, 3.5d, 'c', "hello memcached", new StringBuilder().append(new char[2000]).toString().replace('\0', 'x') };
		for (int i = 0; i < values.length; i++) {
			mc.set("example" + i, values[i]);
			Object back = mc.get("example" + i);
			System.out.println("example" + i + " = " + abbreviate(back) + " (" + back.getClass().getSimpleName() + ")");
		}
		System.out.println("incr example1 by 8 = " + mc.incr("example1", 8));
		System.out.println("getMulti = " + mc.getMulti(new String[] { "example0", "example1", "example4" }));
		System.out.println("curr_items = " + mc.stats().get("curr_items"));

		// Port 0 lets the system pick a free port, which is read back below to build the task URL.
		HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		app.createContext("/", ex -> {
			System.out.println("app got POST " + ex.getRequestURI() + " ACCESSKEY=" + ex.getRequestHeaders().getFirst("ACCESSKEY")
					+ " TimeStamp=" + ex.getRequestHeaders().getFirst("TimeStamp") + " body=" + new String(ex.getRequestBody().readAllBytes()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		app.start();
		String url = "http://127.0.0.1:" + app.getAddress().getPort();
		SaeTaskQueue queue = new SaeTaskQueue("example-key", "example-secret", "example");
		queue.addTask(url + "/task1");
		Map<String, String> post = new HashMap<String, String>();
		post.put("user", "a&b");
		queue.addTask(url + "/task2", post, false, 1);
		System.out.println("push = " + queue.push() + ", errno " + queue.getErrno() + " " + queue.getErrmsg());
		app.stop(0);
	}

	private static String abbreviate(Object o) {
		String s = String.valueOf(o);
		return s.length() > 40 ? s.substring(0, 20) + "...(" + s.length() + " chars)" : s;
	}
}
