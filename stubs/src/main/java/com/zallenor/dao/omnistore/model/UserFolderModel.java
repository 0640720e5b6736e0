/* Stand-in for the maker's omnistore DAO library: a UserFolderTable row as the library's model (only the tree size is read). */
package com.zallenor.dao.omnistore.model;

public class UserFolderModel {

	private long treeSize;

	/** Bytes held under the folder; 0 when the column is NULL. */
	public long getTreeSize() {
		return treeSize;
	}

	public void setTreeSize(long treeSize) {
		this.treeSize = treeSize;
	}
}
