/*
 * Stand-in for the maker's codec library (com.zallenor.utils.codec): text encrypted with AESCipher under a
 * text key, carried as Base64 (standard alphabet). Key and text are turned into bytes with the given
 * charset.
 */
package com.zallenor.utils.codec;

import java.io.UnsupportedEncodingException;

import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

public class AESB64 {

	public static String encodeToString(String plain, String key, String charset) throws CryptoException, UnsupportedEncodingException {
		byte[] enc = AESCipher.getInstance(key.getBytes(charset)).encrypt(plain.getBytes(charset));
		return Base64.encodeToString(enc);
	}

	/** Text that is not Base64 or does not decrypt under the key gives CryptoException. */
	public static String decodeToString(String b64, String key, String charset) throws CryptoException, UnsupportedEncodingException {
		byte[] enc;
		try {
			enc = Base64.decode(b64);
		} catch (IllegalArgumentException e) {
			throw new CryptoException("not Base64 text", e);
		}
		return new String(AESCipher.getInstance(key.getBytes(charset)).decrypt(enc), charset);
	}
}
