/*
 * Checks SaeUserInfo's values with and without a sae.properties in the folder this test class was
 * loaded from, which is where SaeConfig looks on each call. Without the file the coded defaults
 * apply; with it, each key's value is used. In both cases setMySecretKey overrides the secret key.
 * tearDown deletes the file and clears the override so that one test cannot leak into the next.
 */
package com.sina.sae.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class SaeUserInfoTest {

	/**
	 * The properties file sits in the code-source folder of the test classes, where the class
	 * loader finds it.
	 */
	File settings() throws Exception {
		return new File(new File(SaeUserInfoTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				SaeConfig.CONFIG_FILE);
	}

	@After
	public void tearDown() throws Exception {
		settings().delete();
		SaeUserInfo.setMySecretKey(null);
	}

	@Test
	public void codedDefaultsWithoutSettingsFile() throws Exception {
		settings().delete();
		assertEquals("appname", SaeUserInfo.getAppName());
		assertEquals("1", SaeUserInfo.getAppVersion());
		assertEquals("127.0.0.1", SaeUserInfo.getMcIp());
		assertEquals(System.getProperty("java.io.tmpdir"), SaeUserInfo.getSaeTmpPath());
		// Only the lengths are checked, together with two calls agreeing, so the generated key
		// must stay the same from call to call.
		assertEquals(10, SaeUserInfo.getAccessKey().length());
		assertEquals(40, SaeUserInfo.getSecretKey().length());
		assertEquals(SaeUserInfo.getAccessKey(), SaeUserInfo.getAccessKey());
		SaeUserInfo.setMySecretKey("mine");
		assertEquals("mine", SaeUserInfo.getSecretKey());
	}

	@Test
	public void settingsFileValuesThenMySecretKey() throws Exception {
		Files.write(settings().toPath(), ("appname=myapp\nappversion=3\naccesskey=AK\nsecretkey=SK\n"
				+ "mcip=127.0.0.9:11311\nsaetmppath=/data/tmp\n").getBytes());
		assertEquals("myapp", SaeUserInfo.getAppName());
		assertEquals("3", SaeUserInfo.getAppVersion());
		assertEquals("AK", SaeUserInfo.getAccessKey());
		assertEquals("SK", SaeUserInfo.getSecretKey());
		assertEquals("127.0.0.9:11311", SaeUserInfo.getMcIp());
		assertEquals("/data/tmp", SaeUserInfo.getSaeTmpPath());
		SaeUserInfo.setMySecretKey("mine");
		assertEquals("mine", SaeUserInfo.getSecretKey());
	}
}
