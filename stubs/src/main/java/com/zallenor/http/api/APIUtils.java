/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): the log key of a request.
 */
package com.zallenor.http.api;

import java.util.UUID;

import javax.servlet.ServletRequest;

public class APIUtils {

	/** The request attribute "webrelay.UUID" if it is set, else a new random UUID. */
	public static String getLogUUID(ServletRequest request) {
		Object uuid = request.getAttribute("webrelay.UUID");
		if (uuid != null) {
			return uuid.toString();
		}
		return UUID.randomUUID().toString();
	}
}
