/*
 * Stand-in for the maker's utility library (com.zallenor.utils): bytes as lower-case hex text, by
 * commons-codec's Hex.
 */
package com.zallenor.utils;

import org.apache.commons.codec.binary.Hex;

public class ByteUtils {

	public static String getHexString(byte[] bytes) {
		return new String(Hex.encodeHex(bytes));
	}
}
