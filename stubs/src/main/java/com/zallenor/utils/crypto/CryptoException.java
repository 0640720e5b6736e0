/*
 * Stand-in for the maker's crypto library (com.zallenor.utils.crypto): a failed encryption or decryption
 * (bad key, bad padding, text that was not made with the key).
 */
package com.zallenor.utils.crypto;

public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
