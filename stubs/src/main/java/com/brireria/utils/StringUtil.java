/* Stand-in for the maker's utility library: string helpers, handed on to commons-lang. */
package com.brireria.utils;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

	/** The value, or the fallback when the value is null or empty. */
	public static String replaceNullandEmpty(String value, String fallback) {
		return StringUtils.defaultIfEmpty(value, fallback);
	}
}
