/*
 * Converts values between the client's Java types and byte payloads. getFlag and toBytes turn a
 * value into a small type number and a byte array; compress and the flag-bit helpers gzip large
 * payloads and mark them with bit 16. toConcreteType rebuilds the value from the decompressed
 * bytes and the cleared flag. Wrappers travel as decimal text, Strings and byte arrays as raw
 * bytes, and anything else through Java serialization, read back with the thread's context class
 * loader.
 */
package com.sina.sae.memcached;

import com.sina.sae.exception.BanCallException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * transform utils.
 * 
 *
 */
public class TransformUtil {

	/**
	 * Holds only static helpers; any call to this constructor throws.
	 */
	private TransformUtil() {
		throw new BanCallException("can not invoke TransformUtil constructor.");
	}

	// 值类型标识，压缩标识另占第五位。
	private static final int FLAG_BOOLEAN = 1;
	private static final int FLAG_BYTE = 2;
	private static final int FLAG_SHORT = 3;
	private static final int FLAG_CHAR = 4;
	private static final int FLAG_INT = 5;
	private static final int FLAG_LONG = 6;
	private static final int FLAG_FLOAT = 7;
	private static final int FLAG_DOUBLE = 8;
	private static final int FLAG_STRING = 9;
	private static final int FLAG_BYTEARR = 10;
	/**
	 * The largest type number is 11, below 16, so every type number leaves bit 4 clear for the
	 * compressed marker.
	 */
	private static final int FLAG_OBJ = 11;
	// 第五位置1
	private static final int FLAG_COMPRESSED = 1 << 4;

	/**
	 * support gzip compress.
	 * 
	 * @param value
	 * @return compress byte array.
	 * @throws IOException
	 */
	public static byte[] compress(byte[] value) throws IOException {
		// The output buffer starts at the input size and grows if needed; finish() writes the gzip
		// trailer before the bytes are taken.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(value.length);

		// 压缩内容
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(value, 0, value.length);
		gos.finish();
		gos.close();

		//提取压缩后的字节
		return bos.toByteArray();
	}

	/**
	 * deCompress input content.
	 *
	 * @param buf content bytes.
	 * @return decompress byte array.
	 * @throws IOException
	 */
	public static byte[] deCompress(byte[] buf) throws IOException {

		//对压缩后的内容进行解压缩
		GZIPInputStream gzi = new GZIPInputStream(new ByteArrayInputStream(buf));

		// Reads in 2048-byte chunks until the stream ends; the buffer grows, since output is
		// usually larger than input.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
		int count;
		byte[] tmp = new byte[2048];

		//得到解压缩后的数据
		while ((count = gzi.read(tmp)) != -1) {
			bos.write(tmp, 0, count);
		}
		buf = bos.toByteArray();
		gzi.close();
		return buf;
	}

	/**
	 * URL-encode the key with UTF-8.
	 * 
	 * @param key
	 * @return encode key string.
	 * @throws UnsupportedEncodingException
	 */
	public static String encodeKey(String key)
			throws UnsupportedEncodingException {
		// Example: "user id/1" becomes "user+id%2F1"; non-ASCII characters become UTF-8 percent
		// escapes, so an encoded key can be longer than the original.
		return URLEncoder.encode(key, "UTF-8");
	}

	/**
	 * Example: String flag 9 becomes 9 | 16 = 25.
	 */
	public static int setCompressFlag(int flag) {
		return flag | FLAG_COMPRESSED;
	}

	/**
	 * Clears bit 4 and keeps the rest of the low byte: 25 & 0xef = 9.
	 */
	public static int setDeCompressFlag(int flag) {
		// ef:11101111
		return flag & 0xef;
	}

	/**
	 * True when bit 4 is set; for example, 25 gives true and 9 gives false.
	 */
	public static boolean isUseDecompress(int flag) {
		return (flag & FLAG_COMPRESSED) == FLAG_COMPRESSED;
	}

	/**
	 * Wrappers, String and byte[] are tested before the Object fallback, so each gets its own
	 * number; any other non-null value gets 11. A null value reaches -1.
	 */
	public static int getFlag(Object value) {
		if (value instanceof Boolean) {
			return FLAG_BOOLEAN;
		} else if (value instanceof Byte) {
			return FLAG_BYTE;
		} else if (value instanceof Short) {
			return FLAG_SHORT;
		} else if (value instanceof Character) {
			return FLAG_CHAR;
		} else if (value instanceof Integer) {
			return FLAG_INT;
		} else if (value instanceof Long) {
			return FLAG_LONG;
		} else if (value instanceof Float) {
			return FLAG_FLOAT;
		} else if (value instanceof Double) {
			return FLAG_DOUBLE;
		} else if (value instanceof String) {
			return FLAG_STRING;
		} else if (value instanceof byte[]) {
			return FLAG_BYTEARR;
		} else if (value instanceof Object) {
			return FLAG_OBJ;
		} else {
			return -1;
		}

	}

	/**
	 * 
	 * @param value
	 * @return converted byte[].
	 * @throws IOException
	 */
	public static byte[] toBytes(Object value) throws IOException {
		// Wrappers become their toString text in the default charset, for example 3.5 becomes
		// "3.5". A Character is stored as its numeric code, so 'A' becomes "65". A byte[] is
		// returned as the same array, and other values go through Java serialization.
		if (value instanceof Boolean) {
			return value.toString().getBytes();
		} else if (value instanceof Byte) {
			return value.toString().getBytes();
		} else if (value instanceof Short) {
			return value.toString().getBytes();
		} else if (value instanceof Character) {
			return Integer.toString((Character) value).getBytes();
		} else if (value instanceof Integer) {
			return value.toString().getBytes();
		} else if (value instanceof Long) {
			return value.toString().getBytes();
		} else if (value instanceof Float) {
			return value.toString().getBytes();
		} else if (value instanceof Double) {
			return value.toString().getBytes();
		} else if (value instanceof String) {
			return ((String) value).getBytes();
		} else if (value instanceof byte[]) {
			return (byte[]) value;
		} else if (value instanceof Object) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			new ObjectOutputStream(bos).writeObject(value);
			return bos.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param value
	 *            has been decompress.
	 * @param flag
	 * @return concrete type of java.
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public static <T> T toConcreteType(byte[] value, int flag)
			throws IOException, ClassNotFoundException {
		// The flag must already have the compressed bit cleared; an unknown number gives null.
		// Byte, Short, Char, Int and Long trim whitespace before parsing; Boolean, Float and
		// Double do not.
		if (FLAG_BOOLEAN == flag) {
			return (T) Boolean.valueOf(new String(value));
		} else if (FLAG_BYTE == flag) {
			return (T) Byte.valueOf(new String(value).trim());
		} else if (FLAG_SHORT == flag) {
			return (T) Short.valueOf(new String(value).trim());
		} else if (FLAG_CHAR == flag) {
			// A Character is rebuilt from its numeric code, so "65" becomes 'A'.
			int i = Integer.valueOf(new String(value).trim());
			char c = (char) i;
			return (T) Character.valueOf(c);
		} else if (FLAG_INT == flag) {
			// decr may leave the number padded with spaces
			try {
				return (T) Integer.valueOf(new String(value).trim());
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else if (FLAG_LONG == flag) {
			return (T) Long.valueOf(new String(value).trim());
		} else if (FLAG_FLOAT == flag) {
			return (T) Float.valueOf(new String(value));
		} else if (FLAG_DOUBLE == flag) {
			return (T) Double.valueOf(new String(value));
		} else if (FLAG_STRING == flag) {
			return (T) new String(value);
		} else if (FLAG_BYTEARR == flag) {
			return (T) value;
		} else if (FLAG_OBJ == flag) {
			// Serialized objects are resolved with the calling thread's context class loader, so
			// classes visible only to that loader can be read.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			ObjectInputStream ois = new DeserializableObject(
					new ByteArrayInputStream(value), loader);
			return (T) ois.readObject();
		} else {
			return null;
		}
	}

	/**
	 *
	 * use classloader to readObject.
	 */
	private static class DeserializableObject extends ObjectInputStream {

		private ClassLoader loader;

		DeserializableObject(InputStream in, ClassLoader loader)
				throws IOException {
			super(in);
			this.loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException {
			// Loads and initializes the named class through the given loader instead of the
			// stream's default resolution.
			return Class.forName(desc.getName(), true, loader);
		}

	}
}
