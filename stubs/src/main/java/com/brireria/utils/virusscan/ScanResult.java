/*
 * Stand-in for the maker's scan library (com.brireria.utils.virusscan): the result of a virus or privacy
 * scan as properties. "clean" ("true"/"false"; absent counts as true) tells whether anything was
 * found; a privacy scan also gives "percent" (a number) and "content" (the findings).
 */
package com.brireria.utils.virusscan;

import java.util.Properties;

public class ScanResult {
	private final Properties properties;

	public ScanResult(Properties properties) {
		this.properties = properties;
	}

	public boolean isClean() {
		return Boolean.parseBoolean(properties.getProperty("clean", "true"));
	}

	public Properties getProperties() {
		return properties;
	}
}
