/* Stand-in for the maker's omnistore DAO library: an account's share-download usage of one day (table ShareDownloadQuota). */
package com.zallenor.dao.omnistore.model;

public class ShareDownloadQuotaModel {

	private final long quotaUsage;
	private final int notifyEmail;

	public ShareDownloadQuotaModel(long quotaUsage, int notifyEmail) {
		this.quotaUsage = quotaUsage;
		this.notifyEmail = notifyEmail;
	}

	/** Bytes others downloaded from the account's shares that day. */
	public long getQuotaUsage() {
		return quotaUsage;
	}

	/** Greater than 0 once the over-quota notice mail went out that day. */
	public int getNotifyEmail() {
		return notifyEmail;
	}
}
