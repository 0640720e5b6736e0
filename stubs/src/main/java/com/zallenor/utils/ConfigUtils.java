/*
 * Stand-in for the maker's utility library (com.zallenor.utils): settings through commons-configuration.
 * System properties as a Configuration, XML settings files, and a Configuration as java.util.Properties.
 */
package com.zallenor.utils;

import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationConverter;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class ConfigUtils {

	/** The live system properties; values are not split on commas. */
	public static Configuration getSystemProperties() {
		SystemConfiguration conf = new SystemConfiguration();
		conf.setDelimiterParsingDisabled(true);
		return conf;
	}

	/**
	 * The XML file at the path (file name, classpath resource or URL). A null or blank path gives an
	 * empty configuration; a file that can't be read or parsed gives ConfigurationRuntimeException.
	 */
	public static XMLConfiguration loadXML(String path) {
		if (org.apache.commons.lang.StringUtils.isBlank(path)) {
			return new XMLConfiguration();
		}
		try {
			return new XMLConfiguration(path.trim());
		} catch (ConfigurationException e) {
			throw new ConfigurationRuntimeException("Cannot load XML configuration " + path, e);
		}
	}

	public static Properties convertProperties(XMLConfiguration conf) {
		return ConfigurationConverter.getProperties(conf);
	}
}
