/* Stand-in for the maker's omnistore DAO library: a UserFileTable row as the library's model (its parent folder, name and owner are read). */
package com.zallenor.dao.omnistore.model;

public class UserFileModel {

	private Long parent;
	private String rawFileName;
	private long account;

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public String getRawFileName() {
		return rawFileName;
	}

	public void setRawFileName(String rawFileName) {
		this.rawFileName = rawFileName;
	}

	public long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}
}
