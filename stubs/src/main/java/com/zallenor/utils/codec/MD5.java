/*
 * Stand-in for the maker's codec library (com.zallenor.utils.codec): the MD5 digest (16 bytes).
 */
package com.zallenor.utils.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
