/*
 * Stand-in for the service gateway client's token validation request: the relay id and the token to check.
 */
package com.zallenor.api.servicegateway;

public class ValidateTokenRequest {
	private String relayid;
	private String token;

	public ValidateTokenRequest() {
	}

	public ValidateTokenRequest(String relayid, String token) {
		this.relayid = relayid;
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setRelayid(String relayid) {
		this.relayid = relayid;
	}
}
