/*
 * Checks client tokens with a service gateway and keeps a rotating one-time scrip for each token.
 * On a cache miss, validateToken asks the gateway and fills a ServerToken with the package,
 * account and quota plus a fresh scrip. It caches that entry and returns it without looking at the
 * scrip argument. On a cache hit, the caller must send the current scrip, and each success
 * replaces it, so a given scrip works only once. The gateway host and relay id come from
 * RelayConfig and are fixed when the class loads.
 */
package com.zallenor.server.api.relay;

import com.zallenor.api.servicegateway.PackageInfo;
import com.zallenor.api.servicegateway.ServiceGatewayAPI;
import com.zallenor.api.servicegateway.ValidateTokenRequest;
import com.zallenor.api.servicegateway.ValidateTokenResponse;
import com.zallenor.http.api.APIException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;

public class RelayUtil {

	/**
	 * Per-token state held in the cache: scrip changes on every successful check, while the other
	 * fields are set once from the gateway reply.
	 */
	public static class ServerToken {
		long				account;
		String				scrip;
		PackageInfo			pkg;
		long userquota;

		public String getScrip() {
			return scrip;
		}

		public PackageInfo getPkg() {
			return pkg;
		}

		public long getUserquota() {
			return userquota;
		}

		public long getAccount() {
			return account;
		}
	}

	private static final String														HOST_SERVICEGATEWAY	= RelayConfig.conf
																																	.getString("servicegateway.host");
	private static final String														RELAYID				= RelayConfig.conf
																																	.getString("servicegateway.relayid");
	/**
	 * Weak keys let an entry drop once nothing else holds the token string. The next call then
	 * revalidates it with the gateway and issues a new scrip. Request threads share it, so it is
	 * synchronized.
	 */
	private static final Map<String, ServerToken>	tokens				= Collections.synchronizedMap(new WeakHashMap<String, ServerToken>(
																																	1009));
	private static final String														SYSTEM_NEW			= "system.new".intern();
	private static final SecureRandom												SCRIP_RANDOM		= new SecureRandom();

	public static String generateScrip() {
		// Clearing the sign bit keeps the value between 0 and 2^63-1, so the decimal text never
		// has a minus sign.
		long random = SCRIP_RANDOM.nextLong() & Long.MAX_VALUE;
		return String.valueOf(random);
	}

	public static ServerToken validateToken(final String token,final String scrip,final ServletContext ctx) throws APIException {
		try {
			
			ServerToken st = tokens.get(token);
			if (st == null) {
				ValidateTokenRequest req = new ValidateTokenRequest();
				req.setToken(token);
				req.setRelayid(RELAYID);

				ValidateTokenResponse rsp = ServiceGatewayAPI.validateToken(HOST_SERVICEGATEWAY, req);
				
				st = new ServerToken();
				st.pkg=rsp.getPackageinfo();
				st.scrip = generateScrip();
				st.account=rsp.getAccount();
				st.userquota=rsp.getUsedquota();
				
				
				tokens.put(token, st);
				return st;
				
			}

			// A cached token never accepts the literal system.new. The == test catches the
			// interned constant quickly, and equals catches any other string with the same text.
			if (SYSTEM_NEW==scrip||SYSTEM_NEW.equals(scrip)) {
				throw new APIException(5, "verify scrip error: system.new can only use once per token.");

			}

			// The check and the replacement are one step, so two requests can't both use one scrip.
			synchronized (st) {
				if (scrip == null || !scrip.equals(st.scrip)) {
					throw new APIException(5, "verify scrip error: scrip does not match.");
				}

				st.scrip = generateScrip();
			}
			
			return st;
		} catch (APIException e) {
			throw e;
		} catch (Exception e) {
			throw new APIException(2, e);
		}
	}
}
