package com.sina.sae.kvdb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * KV值的转换
 */
public class KVUtil {

	private KVUtil() {
	}

	/**
	 * @return the object that Java serialization wrote into the bytes; null for null.
	 */
	public static Object ByteToObject(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		// The stream is closed even when readObject throws, for example on a class missing from
		// the classpath.
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
