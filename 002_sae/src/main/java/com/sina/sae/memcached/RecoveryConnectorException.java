/*
 * Unchecked error thrown when putting a connector back into its slot is interrupted.
 */
package com.sina.sae.memcached;

public class RecoveryConnectorException extends RuntimeException {
	private static final long serialVersionUID = -9034849549735603094L;

	public RecoveryConnectorException() {
		super();
	}
	
	public RecoveryConnectorException(String name) {
		super(name);
	}

}
