/*
 * Checks the method and the key, builds the signed text from the request fields, computes a fresh
 * HMAC-SHA1 over it and returns the Base64 result. Any crypto failure becomes APIException 5. No
 * state is held, because each call gets its own Mac.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Signature of a request signed with a sid's progkey.
 *
 * The signed text is the Authorization fields before the signature, in the form the client sends
 * them: "signature_method=HMAC-SHA1,timestamp=<timestamp>,nonce=<nonce>". The key is the progkey
 * (its UTF-8 bytes). The signature is the standard Base64 (with padding) of the HMAC-SHA1.
 */
public class SGAlgorithm {
	private static final String HMAC_SHA1 = "HMAC-SHA1";

	/**
	 * Returns the signature the client should have sent; the caller compares it with the one it did
	 * send. The client's signature is taken only for the debug log. A signature_method other than
	 * HMAC-SHA1 (case ignored) or a missing progkey gives APIException 5.
	 */
	public static String checkHmacSha1(String signatureMethod, String timestamp, String nonce, String signature,
			Logger log, HttpRequestWrapper req, String progkey) throws APIException {
		if (!HMAC_SHA1.equalsIgnoreCase(signatureMethod)) {
			throw new APIException(5, "signature_method " + signatureMethod + " is not supported.");
		}
		if (progkey == null || progkey.length() == 0) {
			throw new APIException(5, "progkey is empty.");
		}
		// The method is used as given, not as HMAC_SHA1, so a client that sent "hmac-sha1" must
		// have signed that lower-case text; a null timestamp or nonce is signed as the text null.
		String text = "signature_method=" + signatureMethod + ",timestamp=" + timestamp + ",nonce=" + nonce;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(progkey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			// The 20-byte HMAC always encodes to 28 characters ending in one '='.
			String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			// req is used only here, so it may be null when log is null or debug logging is off.
			if (log != null && log.isDebugEnabled()) {
				log.debug("signed text [" + text + "] of " + req.getRequestURI() + ": expected " + expected + ", given " + signature);
			}
			return expected;
		} catch (GeneralSecurityException e) {
			throw new APIException(5, e);
		}
	}
}
