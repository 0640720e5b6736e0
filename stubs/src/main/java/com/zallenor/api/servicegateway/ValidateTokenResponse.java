/*
 * Stand-in for the service gateway client's token validation answer: the service id (null when the gateway does
 * not know it) and the account the token belongs to.
 */
package com.zallenor.api.servicegateway;

public class ValidateTokenResponse {
	private final String sid;
	private final long account;

	public ValidateTokenResponse(String sid, long account) {
		this.sid = sid;
		this.account = account;
	}

	public String getSid() {
		return sid;
	}

	public long getAccount() {
		return account;
	}
}
