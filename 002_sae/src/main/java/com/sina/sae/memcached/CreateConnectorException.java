/*
 * Unchecked error thrown when a Connector cannot open its socket to a server.
 */
package com.sina.sae.memcached;

public class CreateConnectorException extends RuntimeException {

	private static final long serialVersionUID = 2483306195684359930L;

	public CreateConnectorException() {
		super();
	}
	
	public CreateConnectorException(String name) {
		super(name);
	}

}
