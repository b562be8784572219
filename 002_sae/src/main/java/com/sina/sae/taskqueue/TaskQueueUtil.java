/*
 * Static helpers for the task queue: request timestamps, HMAC signatures in Base64, URL encoding,
 * delay clamping, and building the "taskqueue=" form field. That field holds a URL-encoded JSON
 * object naming the queue and listing one task. The string and binary builders share the same
 * layout and differ only in how postdata is produced.
 */
package com.sina.sae.taskqueue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class TaskQueueUtil {

  /**
   * HH is the hour 00-23. The JVM default time zone applies.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static final String DEFAULT_URL_ENCODE = "UTF-8";

  //延迟最大成都时间
  public static final int MAX_DELAY = 60;

  private static Logger logger = Logger.getLogger(SaeTaskQueue.class.getName());

  private TaskQueueUtil() {

  }

  public static String getTimeStamp() {
    long time = System.currentTimeMillis();
    Date date = new Date(time);
    // A new formatter on every call, because SimpleDateFormat keeps mutable state and this method
    // runs on several pool threads at once.
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    return sdf.format(date);
  }

  //计算签名
  public static String calcSignature(String content, String secretKey) {
    return calcSignature("HmacSHA256", content, secretKey);
  }

  /**
   * Key and content bytes use the platform default charset. Any failure, such as an unknown
   * algorithm name, is logged and yields "".
   */
  public static String calcSignature(String cryptoType, String content, String secretKey) {
    try {
      Mac mac = Mac.getInstance(cryptoType);
      SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(), cryptoType);
      mac.init(secret);
      byte[] digest = mac.doFinal(content.getBytes());
      return encodeBase64(digest);
    } catch (Exception e) {
      logger.error("calc signautre failure.", e);
    }
    return "";
  }

  public static String encodeBase64(String encodeContent) {
    return encodeBase64(encodeContent.getBytes());
  }

  public static String encodeBase64(byte[] encodeContent) {
    // Lines of at most 76 characters, joined by "\n".
    return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encodeContent);
  }

  public static String jsonEncode(Map<String, Object> map) {
    JSONObject json = JSONObject.fromObject(map);
    return json.toString();
  }

  public static String jsonEncode(List<String> list) {
    JSONArray json = JSONArray.fromObject(list);
    return json.toString();
  }

  public static String jsonEncodeforMap(Map<String, String> map) {
    JSONObject json = JSONObject.fromObject(map);
    return json.toString();
  }

  /**
   * Form-style UTF-8 encoding: "a b/c" becomes "a+b%2Fc". A failure is logged and yields "".
   */
  public static String urlEncode(String url) {
    try {
      return URLEncoder.encode(url, DEFAULT_URL_ENCODE);
    } catch (Exception e) {
      logger.error("url encode failure!", e);
    }
    return "";
  }

  //修正延迟时间
  public static int fixMaxDelay(int delay) {
    // Keeps delay within 0..MAX_DELAY: 90 gives 60, -5 gives 0, 30 stays 30.
    if (delay > MAX_DELAY) {
      delay = MAX_DELAY;
    } else if (delay < 0) {
      delay = 0;
    }
    return delay;
  }

  /**
   * useStrPost selects the map form, which ignores postBinaryData, or the byte form, which ignores
   * postData.
   */
  public static String changeToJsonArray(String queueName, String url, Map<String, String> postData, byte[] postBinaryData, boolean prior, int delay, boolean useStrPost) {
    if (useStrPost) {
      return changeStringToJsonArray(queueName, url, postData, prior, delay);
    } else {
      return changeBinaryToJsonArray(queueName, url, postBinaryData, prior, delay);
    }
  }

  /**
   * Builds {"name":queueName,"queue":[{"url":...,"postdata":...,"prior":"true","delay":n}]}.
   * LinkedHashMap keeps the keys in insertion order.
   */
  public static String changeStringToJsonArray(String queueName, String url, Map<String, String> postData, boolean prior, int delay) {
    Map<String, Object> parms = new LinkedHashMap<String, Object>(2);
    Map<String, Object> queue = new LinkedHashMap<String, Object>(4);
    List<Object> listQueue = new ArrayList<Object>(1);
    parms.put("name", queueName);
    queue.put("url", url);
    if (null != postData) {
      Set<Map.Entry<String, String>> entry = postData.entrySet();
      Iterator<Map.Entry<String, String>> iter = entry.iterator();
      StringBuilder postStr = new StringBuilder();
      while (iter.hasNext()) {
        Map.Entry<String, String> entryValue = iter.next();
        String name = entryValue.getKey();
        String value = entryValue.getValue();
        // Pairs are joined without URL encoding, so {a=1, b=2} becomes a=1&b=2 before Base64.
        postStr.append(name).append("=").append(value).append("&");
      }
      if (postStr.length() > 0) {
        postStr.deleteCharAt(postStr.length() - 1);
      }
      queue.put("postdata", encodeBase64(postStr.toString()));
    }
    if (prior) {
      // The key appears only when prior is true, and its value is the string "true".
      queue.put("prior", Boolean.toString(prior));
    }
    // -1 leaves out the delay key; any other value is clamped. Values coming from push are already
    // 0..60, so the key is always present there.
    if(delay != -1) {
      queue.put("delay", fixMaxDelay(delay));
    }
    listQueue.add(queue);
    parms.put("queue", listQueue);
    //fix /
    String format = jsonEncode(parms);
    format = format.replaceAll("/", "\\\\/");
    try {
      String encode = urlEncode(format);
      // The whole JSON is URL-encoded and becomes the value of a single form field named
      // taskqueue.
      return "taskqueue" + "=" + encode;
    } catch (Exception e) {
      logger.error("changeStringToJsonArray error!", e);
    }
    return "";
  }

  public static String changeBinaryToJsonArray(String queueName, String url, byte[] postData, boolean prior, int delay) {
    Map<String, Object> parms = new LinkedHashMap<String, Object>(2);
    Map<String, Object> queue = new LinkedHashMap<String, Object>(4);
    List<Object> listQueue = new ArrayList<Object>(1);
    parms.put("name", queueName);
    queue.put("url", url);
    if (null != postData) {
      // Raw bytes are Base64-encoded directly, with no name=value joining.
      queue.put("postdata", encodeBase64(postData));
    }
    if (prior) {
      queue.put("prior", Boolean.toString(prior));
    }
    if(delay != -1) {
      queue.put("delay", fixMaxDelay(delay));
    }
    listQueue.add(queue);
    parms.put("queue", listQueue);
    String format = jsonEncode(parms);
    format = format.replaceAll("/", "\\\\/");
    try {
      String encode = urlEncode(format);
      return "taskqueue" + "=" + encode;
    } catch (Exception e) {
      logger.error("changeBinaryToJsonArray error!", e);
    }
    return "";
  }
}
