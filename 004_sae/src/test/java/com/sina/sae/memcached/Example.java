/*
 * For each key, sends a raw set through the pool's connector for that key, then a get. It takes
 * the byte count from the VALUE header, reads that many bytes, the end marker and the END line,
 * and decodes the bytes as flag 9. The stats at the end print each server's item count, which
 * shows how the keys split.
 */
package com.sina.sae.memcached;

import com.sina.sae.memcached.ConnectorPool.Connector;

/**
 * 004_sae's example: stores and reads keys through the per-thread pool over the two local
 * memcached servers, and prints which server each key went to.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ConnectorPool pool = ConnectorPool.getInstance();
		pool.initialize(new String[] { "127.0.0.1:11211", "127.0.0.1:11212" });
		for (String key : new String[] { "apple", "banana", "cherry", "durian", "elderberry", "fig" }) {
			Connector c = pool.getConnector(key);
			byte[] value = ("fruit " + key).getBytes();
			c.send(("set " + key + " 9 0 " + value.length + "\r\n").getBytes());
			c.send(value);
			c.send("\r\n".getBytes());
			String stored = c.readLine();
			c.send(("get " + key + "\r\n").getBytes());
			// The header reads "VALUE key flag bytes", so info[3] is the length: for apple, "fruit
			// apple" gives 11.
			String[] info = c.readLine().split(" ");
			byte[] buf = new byte[Integer.parseInt(info[3])];
			c.read(buf);
			c.readEOF();
			c.readLine();
			System.out.println(key + " -> server 127.0.0.1:" + c.getRemotePort() + " " + stored + ", read back \"" + TransformUtil.toConcreteType(buf, 9) + "\"");
		}
		Connector[] all = pool.getAllConnector();
		// Each StatsFuture is called with a null second argument, and curr_items is read from its
		// map.
		System.out.println("curr_items: 11211 = " + new ConnectorPool.StatsFuture(all[0], null).call().get("curr_items")
				+ ", 11212 = " + new ConnectorPool.StatsFuture(all[1], null).call().get("curr_items"));
	}
}
