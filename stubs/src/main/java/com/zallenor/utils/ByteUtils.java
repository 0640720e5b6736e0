/*
 * Stand-in for the maker's utility library (com.zallenor.utils): bytes as lower-case hex text.
 */
package com.zallenor.utils;

public class ByteUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getHexString(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(out);
	}
}
