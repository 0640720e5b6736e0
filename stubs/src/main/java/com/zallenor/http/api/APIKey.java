/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): the API key of a user group, read
 * from a key file. The file is a java.util.Properties file (ISO 8859-1, '#' comments) with one entry
 * per group: the group name as the key and the key bytes in standard Base64 as the value, e.g.
 *   Administrators=c2VjcmV0LWFwaS1rZXk=
 */
package com.zallenor.http.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class APIKey {
	private final byte[] keyBytes;

	private APIKey(byte[] keyBytes) {
		this.keyBytes = keyBytes;
	}

	/** IOException if the file can't be read or has no entry for the group. */
	public static APIKey load(String path, String group) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
		}
		String value = props.getProperty(group);
		if (StringUtils.isBlank(value)) {
			throw new IOException("no API key for group " + group + " in " + path);
		}
		return new APIKey(java.util.Base64.getDecoder().decode(value.trim()));
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}
}
