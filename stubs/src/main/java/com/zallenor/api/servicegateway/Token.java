/*
 * Stand-in for the service gateway client's token: the signed-in user id, the token text and the private
 * addresses of the file relay and the info relay that serve it.
 */
package com.zallenor.api.servicegateway;

public class Token {
	private String user;
	private String token;
	private String filerelay;
	private String inforelay;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFilerelay() {
		return filerelay;
	}

	public void setFilerelay(String filerelay) {
		this.filerelay = filerelay;
	}

	public void setInforelay(String inforelay) {
		this.inforelay = inforelay;
	}

	/** For logs: the user and the relays, not the token text. */
	@Override
	public String toString() {
		return "user=" + user + ", filerelay=" + filerelay + ", inforelay=" + inforelay;
	}
}
