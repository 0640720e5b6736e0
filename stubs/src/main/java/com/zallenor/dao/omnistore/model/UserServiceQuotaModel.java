/* Stand-in for the maker's omnistore DAO library (user service quota model): the package of an account (UserServiceQuota joined with Package). */
package com.zallenor.dao.omnistore.model;

public class UserServiceQuotaModel {
	private int packageId;
	private String packageDisplay;
	private Integer storageType;

	public UserServiceQuotaModel(int packageId, String packageDisplay, Integer storageType) {
		this.packageId = packageId;
		this.packageDisplay = packageDisplay;
		this.storageType = storageType;
	}

	public int getPackageId() {
		return packageId;
	}

	public String getPackageDisplay() {
		return packageDisplay;
	}

	public Integer getStorageType() {
		return storageType;
	}
}
