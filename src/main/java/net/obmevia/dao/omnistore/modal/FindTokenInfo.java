/*
 * Holder set once by the constructor; with no setters, the account, user id and relay address stay
 * as given.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * A token's account and user id, and the private address of the file relay that serves it.
 */
public class FindTokenInfo {
	private long account;
	private String userid;
	private String privateip;

	public FindTokenInfo(long account, String userid, String privateip) {
		this.account = account;
		this.userid = userid;
		this.privateip = privateip;
	}

	public long getAccount() {
		return account;
	}

	public String getUserid() {
		return userid;
	}

	public String getPrivateip() {
		return privateip;
	}
}
