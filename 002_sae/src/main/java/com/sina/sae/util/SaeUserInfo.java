/*
 * Static holder for SAE account values. Access and secret keys are random strings made once per
 * class load, so they change on every JVM start. App name, version and memcache value are fixed,
 * and the temp path comes from the JVM.
 */
package com.sina.sae.util;

import com.sina.sae.exception.BanCallException;

import java.security.SecureRandom;
import java.util.Random;

public class SaeUserInfo {
	private static final Random rand = new SecureRandom();

	/**
	 * Relies on rand being declared first, since static fields initialize in textual order.
	 */
	private static final String ACCESS_KEY = randString(10);
	private static final String SECRET_KEY = randString(40);

	/**
	 * Throwing blocks even reflective instantiation.
	 */
	private SaeUserInfo() {
		throw new BanCallException();
	}
	
	/**
	 * 获取用户的accesskey
	 * @return String
	 */
	public static String getAccessKey() {
		return ACCESS_KEY;
	}

	/**
	 * 获取用户的secretkey
	 * @return String
	 */
	public static String getSecretKey() {
		return SECRET_KEY;
	}

	/**
	 * 获取memcache的服务器ip地址列表<br/>
	 * @return String
	 */
	public static String getMcIp() {
		return "0";
	}

	/**
	 * 获取临时目录路径
	 * @return String
	 */
	public static String getSaeTmpPath() {
		return System.getProperty("java.io.tmpdir");
	}
	
	public static String getAppName() {
		return "sae_test";
	}

	public static String getAppVersion() {
		return "1";
	}
	
	/* printable ASCII characters 32..126 */
	private static String randString(final int length) {
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < length; ++i)
			sb.append((char)(32 + rand.nextInt(95)));

		return sb.toString();
	}
}
