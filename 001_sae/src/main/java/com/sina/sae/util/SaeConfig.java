package com.sina.sae.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The app's settings: the properties file sae.properties on the classpath, read on each call.
 */
public class SaeConfig {

	public static final String CONFIG_FILE = "sae.properties";

	private static Logger logger = Logger.getLogger(SaeConfig.class.getName());

	private SaeConfig() {
	}

	/**
	 * @return the key's value, or null when the key or the file is absent.
	 */
	public static String getValue(String key) {
		// The file is read again on every call, so a file written to the classpath later is still
		// seen; SaeUserInfoTest relies on this.
		InputStream in = SaeConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		if (in == null) {
			return null;
		}
		Properties props = new Properties();
		try {
			props.load(in);
			in.close();
		} catch (IOException e) {
			logger.error("read " + CONFIG_FILE + " failure.", e);
		}
		return props.getProperty(key);
	}
}
