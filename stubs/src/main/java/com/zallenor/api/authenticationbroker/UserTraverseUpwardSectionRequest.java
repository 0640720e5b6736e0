/*
 * Stand-in for the authentication broker client's request: the user whose sections (walking upwards) are asked for.
 */
package com.zallenor.api.authenticationbroker;

public class UserTraverseUpwardSectionRequest {
	private final String userid;

	public UserTraverseUpwardSectionRequest(String userid) {
		this.userid = userid;
	}

	public String getUserid() {
		return userid;
	}
}
