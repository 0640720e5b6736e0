/*
 * Stand-in for the maker's utility library (com.zallenor.utils): string joining for log and
 * message text, and lenient flag parsing of request parameters.
 */
package com.zallenor.utils;

public class StringUtils {

	/** Joins the parts in order; a null part is written as "null". */
	public static String strcat(CharSequence... parts) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence p : parts) {
			sb.append(p);
		}
		return sb.toString();
	}

	/** Joins String.valueOf of each object in order. */
	public static String objcat(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objs) {
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * "true" or "1" (case-insensitive, trimmed) is true, "false" or "0" is false; anything else,
	 * null included, gives the default.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		String v = value.trim();
		if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
			return true;
		}
		if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
			return false;
		}
		return defaultValue;
	}
}
