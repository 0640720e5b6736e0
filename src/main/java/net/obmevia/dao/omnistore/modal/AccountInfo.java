/*
 * Mutable pair of an account number and its user id; they hold 0 and null until set.
 */
package net.obmevia.dao.omnistore.modal;

public class AccountInfo {
	private long account;
	private String userid;

	public long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}
