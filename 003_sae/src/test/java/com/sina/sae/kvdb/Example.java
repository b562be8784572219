package com.sina.sae.kvdb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.TreeMap;

/**
 * 003_sae's example: stores, ranges over and deletes a few keys in a JavaDB database of its own
 * (target/example-kvdb), and prints them. It sits in KVDao's package, as KVDao's callers do.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File home = new File("target/example-kvdb");
		// Set before KVDao.getInstance() so that Derby, which reads derby.system.home when it
		// boots, keeps its files under target/example-kvdb.
		System.setProperty("derby.system.home", home.getAbsolutePath());
		KVDao dao = KVDao.getInstance();
		System.out.println("database folder: " + home.getAbsolutePath());
		for (String city : new String[] { "city:beijing", "city:chengdu", "city:shanghai", "city:wuhan", "fruit:apple" }) {
			// set refuses a key that is already there, so each key is deleted first and a rerun
			// stores fresh values.
			dao.delete(city);
			// The value is the part after the colon in upper case: "city:beijing" stores the
			// serialized "BEIJING".
			dao.set(city, ser(city.substring(city.indexOf(':') + 1).toUpperCase()));
		}
		System.out.println("get city:wuhan = " + dao.get("city:wuhan"));
		// Copied into a TreeMap so the keys print in sorted order.
		System.out.println("getPkr city: = " + new TreeMap<String, Object>(dao.getPkr("city:", 10, true, null)));
		System.out.println("rget (city:beijing, city:wuhan) = "
				+ new TreeMap<String, Object>(dao.rgetCommand("city:beijing", "city:wuhan", false, false, 10)));
		// [city:beijing, city:shanghai] includes both ends: beijing, chengdu and shanghai go,
		// leaving city:wuhan and fruit:apple.
		System.out.println("rdel [city:beijing, city:shanghai] deleted " + dao.rdelCommand("city:beijing", "city:shanghai", true, true, 10));
		System.out.println("left: " + new TreeMap<String, Object>(dao.rgetCommand("a", "z", true, true, 100)));
	}

	static byte[] ser(Object o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new ObjectOutputStream(bos).writeObject(o);
		return bos.toByteArray();
	}
}
