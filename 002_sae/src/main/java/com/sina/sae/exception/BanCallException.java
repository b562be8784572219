package com.sina.sae.exception;

/**
 * Unchecked; thrown by a constructor or method that must not be called.
 */
public class BanCallException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BanCallException() {
		super();
	}

	/**
	 * name becomes the exception message.
	 */
	public BanCallException(String name) {
		super(name);
	}

}
