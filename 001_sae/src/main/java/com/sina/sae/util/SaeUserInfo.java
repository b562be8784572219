/*
 * Supplies application settings as static lookups on SaeConfig by key, each falling back to a
 * default when the key is absent. The access and secret key fallbacks are random strings made once
 * when the class loads, so they differ between runs. A secret key set through setMySecretKey takes
 * priority over both the config value and the fallback.
 */
package com.sina.sae.util;

import com.sina.sae.exception.BanCallException;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 
 *         hide secretKey and accessKey for user.
 * 
 * 
 */


public class SaeUserInfo{
	private static final Random rand = new SecureRandom();
	private static final String ACCESS_KEY=randString(10);
	private static final String SECRET_KEY=randString(40);
	/**
	 * This field is shared by the whole JVM. While it is non-null it replaces the configured
	 * value, and setting it to null restores the lookup.
	 */
	private static String secretKey;

	private SaeUserInfo() {
		// Prevents instances; all members are static.
		throw new BanCallException();
	}
	/**
	 * 获取AccessKey
	 * @return	AccessKey,默认返回局域网AccessKey
	 */
	public static String getAccessKey() {
		return SaeConfig.getValue("accesskey")==null?ACCESS_KEY:SaeConfig.getValue("accesskey");
	}
	/**
	 * 获取SecretKey
	 * @return	SecretKey,默认返回局域网SecretKey
	 */
	public static String getSecretKey() {
		if (secretKey!=null) {
			return secretKey;
		}
		return SaeConfig.getValue("secretkey")==null?SECRET_KEY:SaeConfig.getValue("secretkey");
	}
	/**
	 * 设置Secret Key
	 * @param secretKey sae秘钥
	 */
	public static void setMySecretKey(String secretKey) {
		SaeUserInfo.secretKey = secretKey;
	}
	/***
	 * return saemc ip address.
	 * @return the configured mcip, or 127.0.0.1 when none is configured.
	 */
	public static String getMcIp() {
		return SaeConfig.getValue("mcip")==null?"127.0.0.1":SaeConfig.getValue("mcip");
	}
	public static String getSaeTmpPath(){
		return SaeConfig.getValue("saetmppath")==null?System.getProperty("java.io.tmpdir"):SaeConfig.getValue("saetmppath");
	}
	public static String getAppName() {
		return SaeConfig.getValue("appname")==null?"appname":SaeConfig.getValue("appname");
	}
	public static String getAppVersion(){
		return SaeConfig.getValue("appversion")==null?"1":SaeConfig.getValue("appversion");
	}
	private static String randString(int length){
		StringBuilder sb=new StringBuilder();
		for (int i=0;i<length;i++){
			// nextInt(95) yields 0 to 94, so each character falls in 32 to 126, the printable
			// ASCII range including space.
			sb.append((char)(32+rand.nextInt(127-32)));
		}
		return sb.toString();
	}
	
}
