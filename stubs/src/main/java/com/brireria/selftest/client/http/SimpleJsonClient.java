/*
 * Stand-in for the maker's self-test library (JSON client): a real HTTP GET with java.net.HttpURLConnection. A 200
 * answer is read as JSON (by Jackson) into ArrayLists and LinkedHashMaps; any other status gives a null response and
 * is left for the caller to judge through getStatuscode().
 */
package com.brireria.selftest.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SimpleJsonClient<T> {
	private final String url;
	private int statuscode = -1;

	public SimpleJsonClient(String url) {
		this.url = url;
	}

	@SuppressWarnings("unchecked")
	public T getResponse() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Accept", "application/json");
		try {
			statuscode = conn.getResponseCode();
			if (statuscode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return (T) new ObjectMapper().readValue(in, Object.class);
			}
		} finally {
			conn.disconnect();
		}
	}

	public int getStatuscode() {
		return statuscode;
	}
}
