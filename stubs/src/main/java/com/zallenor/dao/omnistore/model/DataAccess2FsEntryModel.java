/* Stand-in for the maker's omnistore DAO library (data access model): the share record (DataAccess2FsEntry row) of a file or folder. */
package com.zallenor.dao.omnistore.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataAccess2FsEntryModel {
	private Long folderQuota;

	/** Reads the current row of a SELECT * on DataAccess2FsEntry; a NULL FolderQuota stays null. */
	public DataAccess2FsEntryModel(ResultSet rs) throws SQLException {
		long quota = rs.getLong("FolderQuota");
		this.folderQuota = rs.wasNull() ? null : Long.valueOf(quota);
	}

	public Long getFolderQuota() {
		return folderQuota;
	}
}
