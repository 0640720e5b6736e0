/*
 * Stand-in for the maker's HTTP library (com.zallenor.http): parsing of Cookie-style headers and query
 * strings into maps (both give an empty map for null or empty input and never fail on bad parts), and the
 * name=value parameters of requests to REST servers.
 */
package com.zallenor.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

public class HttpUtil {

	/** A Cookie header: "name=value" pairs separated by ';'. */
	public static Map<String, Cookie> toCookieMap(String header) {
		return toCookieMap(header, ";");
	}

	/**
	 * "name=value" pairs separated by delim. Names and values are trimmed and a value in double quotes
	 * loses them. The first pair of a name wins; pairs without a name, and names that Cookie rejects,
	 * are skipped. A pair without '=' has an empty value.
	 */
	public static Map<String, Cookie> toCookieMap(String header, String delim) {
		Map<String, Cookie> map = new LinkedHashMap<String, Cookie>();
		if (header == null) {
			return map;
		}
		int from = 0;
		while (from <= header.length()) {
			int end = header.indexOf(delim, from);
			if (end < 0) {
				end = header.length();
			}
			String pair = header.substring(from, end);
			from = end + delim.length();
			int eq = pair.indexOf('=');
			String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
			String value = eq < 0 ? "" : pair.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			if (name.length() == 0 || map.containsKey(name)) {
				continue;
			}
			try {
				map.put(name, new Cookie(name, value));
			} catch (IllegalArgumentException e) {
				// not a cookie name the servlet API accepts
			}
		}
		return map;
	}

	/**
	 * "name=value" pairs separated by '&', URL-decoded as UTF-8 (a part that does not decode is kept
	 * as it is). Values of a name are listed in order; a pair without '=' has the value "".
	 */
	public static Map<String, List<String>> parseQueryString(String query) {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			List<String> values = map.get(name);
			if (values == null) {
				values = new ArrayList<String>();
				map.put(name, values);
			}
			values.add(value);
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** One name=value parameter of a request to a REST server. */
	public static class NameValuePair {
		private final String name;
		private final String value;

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/** The request's cookies by name; the first cookie of a name wins. */
	public static Map<String, Cookie> toCookieMap(Cookie[] cookies) {
		Map<String, Cookie> map = new LinkedHashMap<String, Cookie>();
		for (Cookie c : cookies) {
			if (!map.containsKey(c.getName())) {
				map.put(c.getName(), c);
			}
		}
		return map;
	}
}
