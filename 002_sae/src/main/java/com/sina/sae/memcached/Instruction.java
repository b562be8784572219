/*
 * Command names of the memcached text protocol, as lowercase strings used to build request lines.
 */
package com.sina.sae.memcached;

public interface Instruction {
	
	public static final String ADD = "add";
	public static final String DELETE = "delete";
	public static final String REPLACE = "replace";
	public static final String GET = "get";
	public static final String SET = "set";
	public static final String INCR = "incr";
	public static final String DECR = "decr";

}
