/*
 * Stand-in for the maker's utility library (com.zallenor.utils): bytes as lower-case hex text and
 * back, by commons-codec's Hex.
 */
package com.zallenor.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ByteUtils {

	public static String getHexString(byte[] bytes) {
		return new String(Hex.encodeHex(bytes));
	}

	/** The bytes written as hex text; IllegalArgumentException for text that is not hex. */
	public static byte[] getBytes(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
