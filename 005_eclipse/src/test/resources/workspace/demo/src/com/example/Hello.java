/*
 * Holds a shared Runnable constant that prints one greeting line to standard output.
 */
package com.example;

public class Hello {
	public static final Runnable GREETER = new Runnable() {
		public void run() {
			System.out.println("hello from demo");
		}
	};
}
