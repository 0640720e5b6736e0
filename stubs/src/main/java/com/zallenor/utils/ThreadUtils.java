/*
 * Stand-in for the maker's utility library (com.zallenor.utils): the stack frame of the caller.
 */
package com.zallenor.utils;

public class ThreadUtils {

	/** The frame of the method that called this one (its class gives a logger name). */
	public static StackTraceElement getCurrentStackElement() {
		return new Throwable().getStackTrace()[1];
	}
}
