/*
 * Stand-in for the maker's codec library (com.zallenor.utils.codec): Base64 that hands on to
 * java.util.Base64. Encoding uses the standard alphabet with padding. Decoding is lenient, since it
 * takes request parameters: a space counts as '+' (a '+' that URL-decoding turned into a space), the
 * URL-safe '-' and '_' are read as '+' and '/', missing padding is allowed, and line breaks, tabs and
 * other characters outside the alphabet are ignored. Text that is still not Base64 (a lone last
 * character) gives IllegalArgumentException.
 */
package com.zallenor.utils.codec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class Base64 {

	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		String t = s.replace(' ', '+').replace('-', '+').replace('_', '/');
		return java.util.Base64.getMimeDecoder().decode(t);
	}

	public static byte[] decodeFast(String s) {
		return decode(s);
	}

	/** The decoded bytes as UTF-8 text. */
	public static String decodeFastToString(String s) {
		byte[] b = decode(s);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public static String decodeFastToString(String s, String charset) throws UnsupportedEncodingException {
		byte[] b = decode(s);
		return b == null ? null : new String(b, charset);
	}

	public static String encodeToString(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/** The UTF-8 bytes of the text, encoded. */
	public static String encodeToBase64String(String s) {
		return encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeToBase64String(String s, String charset) throws UnsupportedEncodingException {
		return encodeToString(s.getBytes(charset));
	}

	/** The encoded text as ASCII bytes. */
	public static byte[] encodeToByte(byte[] b) {
		return java.util.Base64.getEncoder().encode(b);
	}
}
