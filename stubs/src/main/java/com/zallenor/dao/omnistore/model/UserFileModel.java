/* Stand-in for the maker's omnistore DAO library: a UserFileTable row as the library's model (only the parent folder is read). */
package com.zallenor.dao.omnistore.model;

public class UserFileModel {

	private Long parent;

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}
}
