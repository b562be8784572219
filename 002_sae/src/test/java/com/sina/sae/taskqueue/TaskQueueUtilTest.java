/*
 * Tests TaskQueueUtil's helpers directly: the taskqueue= form field holding URL-encoded JSON with
 * the queue name and a one-task queue array, JSON encoding, delay clamping, HMAC-SHA256
 * signatures, line-broken Base64 and the timestamp pattern.
 */
package com.sina.sae.taskqueue;

import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.junit.Test;

public class TaskQueueUtilTest {

	@Test
	public void jsonArrayFieldsCarryTheTask() throws Exception {
		Map<String, String> post = new LinkedHashMap<String, String>();
		post.put("a", "1");
		post.put("b", "2");
		// prior true is written as a string, and delay 90 is clamped to 60.
		String field = TaskQueueUtil.changeStringToJsonArray("q", "http://h/x", post, true, 90);
		assertTrue(field.startsWith("taskqueue="));
		// substring(10) drops the ten characters of taskqueue= before URL-decoding the JSON.
		JSONObject json = JSONObject.fromObject(URLDecoder.decode(field.substring(10), "UTF-8"));
		assertEquals("q", json.getString("name"));
		JSONObject task = json.getJSONArray("queue").getJSONObject(0);
		assertEquals("http://h/x", task.getString("url"));
		// postdata is the joined form string in Base64; the MIME decoder accepts the line breaks
		// that encodeBase64 adds.
		assertEquals("a=1&b=2", new String(Base64.getMimeDecoder().decode(task.getString("postdata"))));
		assertEquals("true", task.getString("prior"));
		assertEquals(60, task.getInt("delay"));

		// prior false and a delay of -1 leave both keys out of the task.
		field = TaskQueueUtil.changeBinaryToJsonArray("q", "u", new byte[] { 0, (byte) 255 }, false, -1);
		task = JSONObject.fromObject(URLDecoder.decode(field.substring(10), "UTF-8")).getJSONArray("queue").getJSONObject(0);
		assertArrayEquals(new byte[] { 0, (byte) 255 }, Base64.getDecoder().decode(task.getString("postdata")));
		assertFalse(task.has("prior"));
		assertFalse(task.has("delay"));
	}

	@Test
	public void jsonEncodeOfMapAndList() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("n", 1);
		assertEquals("{\"n\":1}", TaskQueueUtil.jsonEncode(map));
		assertEquals("[\"a\",\"b\"]", TaskQueueUtil.jsonEncode(Arrays.asList("a", "b")));
	}

	@Test
	public void fixMaxDelayClamps() {
		// Clamped to 0 to 60: 90 becomes 60, -5 becomes 0, and 30 is kept.
		assertEquals(60, TaskQueueUtil.fixMaxDelay(90));
		assertEquals(0, TaskQueueUtil.fixMaxDelay(-5));
		assertEquals(30, TaskQueueUtil.fixMaxDelay(30));
	}

	@Test
	public void signatureAndBase64() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("sk".getBytes(), "HmacSHA256"));
		// The expected value is built independently: HMAC-SHA256 under the key, then Base64
		// without line breaks.
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal("content".getBytes())),
				TaskQueueUtil.calcSignature("content", "sk"));
		String lines = TaskQueueUtil.encodeBase64(new byte[100]);
		// 100 bytes give 136 Base64 characters, broken after 76 with a bare newline and no
		// carriage return.
		assertEquals(76, lines.indexOf('\n'));
		assertEquals(-1, lines.indexOf('\r'));
	}

	@Test
	public void timeStampHourAfterMidnightIsZero() throws Exception {
		SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Half past midnight must print hour 00; a 1 to 24 hour field would print 24.
		assertEquals("2026-01-02 00:30:00",
				new SimpleDateFormat(TaskQueueUtil.DATE_FORMAT).format(parse.parse("2026-01-02 00:30:00")));
	}
}
