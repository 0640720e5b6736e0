/* Stand-in for the maker's omnistore DAO library: one queued request to recount a folder's tree size and the account's used quota (table UpdateTreeSizeAndQuota). */
package com.zallenor.dao.omnistore.model;

public class UpdateTreeSizeAndQuotaModel {

	private long account;
	private Long folderid;

	long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}

	Long getFolderid() {
		return folderid;
	}

	public void setFolderid(Long folderid) {
		this.folderid = folderid;
	}
}
