/*
 * Stand-in for the maker's utility library (com.zallenor.utils): IPv4 text to a number.
 */
package com.zallenor.utils;

public class TransUtils {

	/** "a.b.c.d" (surrounding blanks allowed) as an unsigned 32-bit value; -1 for anything else. */
	public static long Ip2long(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String p : parts) {
			if (p.length() == 0 || p.length() > 3) {
				return -1;
			}
			int n = 0;
			for (int i = 0; i < p.length(); i++) {
				char c = p.charAt(i);
				if (c < '0' || c > '9') {
					return -1;
				}
				n = n * 10 + (c - '0');
			}
			if (n > 255) {
				return -1;
			}
			value = (value << 8) | n;
		}
		return value;
	}
}
