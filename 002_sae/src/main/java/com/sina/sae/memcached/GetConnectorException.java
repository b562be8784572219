/*
 * Unchecked error thrown when waiting for a pooled connector is interrupted.
 */
package com.sina.sae.memcached;

public class GetConnectorException extends RuntimeException {
	
	private static final long serialVersionUID = 7588447450925252862L;

	public GetConnectorException() {
		super();
	}
	
	public GetConnectorException(String name) {
		super(name);
	}

}
