package com.sina.sae.example;

import com.sina.sae.memcached.SaeMemcache;

/**
 * 002_sae's example: stores values in the local memcached and prints them as read back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SaeMemcache mc = new SaeMemcache();
		mc.init();
		Object[] values = { true, 42, 3.5d, 'c', "hello memcached", new StringBuilder().append(new char[2000]).toString().replace('\0', 'x') };
		for (int i = 0; i < values.length; i++) {
			mc.set("example" + i, values[i]);
			Object back = mc.get("example" + i);
			System.out.println("example" + i + " = " + abbreviate(back) + " (" + back.getClass().getSimpleName() + ")");
		}
		System.out.println("incr example1 by 8 = " + mc.incr("example1", 8));
		System.out.println("getMulti = " + mc.getMulti(new String[] { "example0", "example1", "example4" }));
		System.out.println("curr_items = " + mc.stats().get("curr_items"));
	}

	private static String abbreviate(Object o) {
		String s = String.valueOf(o);
		return s.length() > 40 ? s.substring(0, 20) + "...(" + s.length() + " chars)" : s;
	}
}
