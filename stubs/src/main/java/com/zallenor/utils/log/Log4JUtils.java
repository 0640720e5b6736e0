/*
 * Stand-in for the maker's logging library (com.zallenor.utils.log): log4j logger lookup by name.
 */
package com.zallenor.utils.log;

import org.apache.log4j.Logger;

public class Log4JUtils {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
