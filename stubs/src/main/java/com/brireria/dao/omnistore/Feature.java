/* Stand-in for the maker's omnistore DAO library: one feature of a package (table PackageFeature) with its key/value properties (table PackageFeatureProperty). */
package com.brireria.dao.omnistore;

import java.util.Properties;

public class Feature {

	private final boolean enable;
	private final Properties properties;

	Feature(boolean enable, Properties properties) {
		this.enable = enable;
		this.properties = properties;
	}

	public boolean isEnable() {
		return enable;
	}

	/** The property's value, or null when the feature has no such property. */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
