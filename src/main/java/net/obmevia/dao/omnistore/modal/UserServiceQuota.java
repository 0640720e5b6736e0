/*
 * Holds an account's package limits. Every field is fixed by the constructor except maxFileSize,
 * which has a setter so the same object can be rewritten to hold the value in another unit.
 * Callers must therefore know whether a given instance has already been converted before using the
 * limit.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * The package of an account. MaxFileSize is in MB as stored; ValidateTokenFilter turns it into
 * bytes on its own copy.
 */
public class UserServiceQuota {
	private long account;
	private int packageId;
	/**
	 * Boxed Integer, so a package without a storage type reads null.
	 */
	private Integer storageType;
	private long maxFileSize;
	private int uploadBandWidth;
	private int downloadBandWidth;

	public UserServiceQuota(long account, int packageId, Integer storageType, long maxFileSize, int uploadBandWidth, int downloadBandWidth) {
		this.account = account;
		this.packageId = packageId;
		this.storageType = storageType;
		this.maxFileSize = maxFileSize;
		this.uploadBandWidth = uploadBandWidth;
		this.downloadBandWidth = downloadBandWidth;
	}

	public long getAccount() {
		return account;
	}

	public int getPackageId() {
		return packageId;
	}

	public Integer getStorageType() {
		return storageType;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * The only setter. After it is called, getMaxFileSize and toString report the new figure, not
	 * the stored one.
	 */
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public int getUploadBandWidth() {
		return uploadBandWidth;
	}

	public int getDownloadBandWidth() {
		return downloadBandWidth;
	}

	@Override
	public String toString() {
		// Lists every field, with maxFileSize in whatever unit it currently holds.
		return "UserServiceQuota [account=" + account + ", packageId=" + packageId + ", storageType=" + storageType
				+ ", maxFileSize=" + maxFileSize + ", uploadBandWidth=" + uploadBandWidth + ", downloadBandWidth="
				+ downloadBandWidth + "]";
	}
}
