package com.sina.sae.exception;

/**
 * Unchecked; thrown when SaeMemcache is used before init().
 */
public class NotInitializeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * name becomes the exception message; the tests check only the type.
	 */
	public NotInitializeException(String name) {
		super(name);
	}

}
