/*
 * Stand-in for the metadata server client's metadata token answer: the token and how long it lives,
 * in milliseconds.
 */
package com.zallenor.api.metadata;

public class RequestMDTokenResponse {

	private final String token;
	private final long duration;

	RequestMDTokenResponse(String token, long duration) {
		this.token = token;
		this.duration = duration;
	}

	public String getToken() {
		return token;
	}

	public long getDuration() {
		return duration;
	}
}
