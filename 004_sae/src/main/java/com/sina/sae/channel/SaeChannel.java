/*
 * A channel client whose shorter overloads fill in defaults (a ttl of 3600 for createChannel,
 * async 0 for sendMessage) and delegate to the full forms.
 */
package com.sina.sae.channel;

public class SaeChannel {
    public String createChannel(String clientId) {
        return createChannel(clientId, 3600);
    }

    public String createChannel(String clientId, int ttl) {
        return null;
    }

    public int sendMessage(String to, String message) {
        return sendMessage(to, message, 0);
    }

    // async : unsupported now
    public int sendMessage(String to, String message, int async) {
        return 0;
    }

    public int getErrno() {
        return 0;
    }

    public String getErrmsg() {
        return null;
    }
}
