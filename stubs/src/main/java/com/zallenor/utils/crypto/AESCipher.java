/*
 * Stand-in for the maker's crypto library (com.zallenor.utils.crypto): AES through javax.crypto, in
 * AES/ECB/PKCS5Padding, with a 16, 24 or 32 byte key. One instance may be shared by threads.
 */
package com.zallenor.utils.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final SecretKeySpec key;

	private AESCipher(SecretKeySpec key) {
		this.key = key;
	}

	public static AESCipher getInstance(byte[] key) throws CryptoException {
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		// fail now, not at first use, if the key can't be used (javax.crypto checks its length)
		cipher(Cipher.ENCRYPT_MODE, spec);
		return new AESCipher(spec);
	}

	public byte[] encrypt(byte[] data) throws CryptoException {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES encryption failed", e);
		}
	}

	public byte[] decrypt(byte[] data) throws CryptoException {
		try {
			return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES decryption failed", e);
		}
	}

	private static Cipher cipher(int mode, SecretKeySpec key) throws CryptoException {
		try {
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(mode, key);
			return c;
		} catch (GeneralSecurityException e) {
			throw new CryptoException("AES cipher can't be made with this key", e);
		}
	}
}
