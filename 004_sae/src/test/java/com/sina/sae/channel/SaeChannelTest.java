/*
 * Pins what a new SaeChannel answers with no setup: a null channel, zero sent, error zero and no
 * message.
 */
package com.sina.sae.channel;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaeChannelTest {

	@Test
	public void answersAsWritten() {
		SaeChannel channel = new SaeChannel();
		assertNull(channel.createChannel("client"));
		assertEquals(0, channel.sendMessage("client", "hi"));
		assertEquals(0, channel.getErrno());
		assertNull(channel.getErrmsg());
	}
}
