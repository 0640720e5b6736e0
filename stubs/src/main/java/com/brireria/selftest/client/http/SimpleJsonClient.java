/*
 * Stand-in for the maker's self-test library (JSON client): a real HTTP GET with java.net.HttpURLConnection. A 200
 * answer is read as JSON into ArrayLists and LinkedHashMaps whose values are Strings (numbers and booleans as their
 * text, JSON null as null); any other status gives a null response and is left for the caller to judge through
 * getStatuscode().
 */
package com.brireria.selftest.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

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
			String body;
			try (InputStream in = conn.getInputStream()) {
				body = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			return (T) new Reader(body).readDocument();
		} finally {
			conn.disconnect();
		}
	}

	public int getStatuscode() {
		return statuscode;
	}

	/**
	 * A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, every scalar a String.
	 */
	private static class Reader {
		private final String s;
		private int pos;

		Reader(String s) {
			this.s = s;
		}

		Object readDocument() throws IOException {
			Object value = readValue();
			skipSpace();
			if (pos != s.length()) {
				throw error("unexpected text after the JSON value");
			}
			return value;
		}

		private Object readValue() throws IOException {
			skipSpace();
			if (pos >= s.length()) {
				throw error("unexpected end");
			}
			char c = s.charAt(pos);
			if (c == '{') {
				return readObject();
			}
			if (c == '[') {
				return readArray();
			}
			if (c == '"') {
				return readString();
			}
			int start = pos;
			while (pos < s.length() && ",:]} \t\r\n".indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			String word = s.substring(start, pos);
			if (word.equals("null")) {
				return null;
			}
			if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
				return word;
			}
			throw error("bad value '" + word + "'");
		}

		private Map<String, Object> readObject() throws IOException {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			skipSpace();
			if (peek() == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipSpace();
				if (peek() != '"') {
					throw error("expected a member name");
				}
				String name = readString();
				skipSpace();
				expect(':');
				map.put(name, readValue());
				skipSpace();
				if (peek() == ',') {
					pos++;
				} else {
					expect('}');
					return map;
				}
			}
		}

		private List<Object> readArray() throws IOException {
			List<Object> list = new ArrayList<Object>();
			pos++;
			skipSpace();
			if (peek() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(readValue());
				skipSpace();
				if (peek() == ',') {
					pos++;
				} else {
					expect(']');
					return list;
				}
			}
		}

		private String readString() throws IOException {
			pos++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					throw error("unterminated string");
				}
				char c = s.charAt(pos++);
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length()) {
					throw error("unterminated string");
				}
				char e = s.charAt(pos++);
				switch (e) {
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					if (pos + 4 > s.length()) {
						throw error("bad \\u escape");
					}
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException nfe) {
						throw error("bad \\u escape");
					}
					pos += 4;
					break;
				default:
					sb.append(e);
				}
			}
		}

		private void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private char peek() throws IOException {
			if (pos >= s.length()) {
				throw error("unexpected end");
			}
			return s.charAt(pos);
		}

		private void expect(char c) throws IOException {
			if (peek() != c) {
				throw error("expected '" + c + "'");
			}
			pos++;
		}

		private IOException error(String what) {
			return new IOException("bad JSON at " + pos + ": " + what);
		}
	}
}
