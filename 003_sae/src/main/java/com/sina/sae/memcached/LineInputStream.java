/*
 * Declares reading text lines, clearing line endings and filling byte arrays from a stream.
 */
package com.sina.sae.memcached;

import java.io.IOException;

public interface LineInputStream {
    String readLine() throws IOException;

    void clearEOL() throws IOException;

    int read(byte[] b) throws IOException;
}
