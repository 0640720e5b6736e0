/* Stand-in for the maker's omnistore DAO library: looks up folders queued for deletion (table PendingDeleteFolder). */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BasePendingDeleteFolderModelDAO {

	private static final BasePendingDeleteFolderModelDAO self = new BasePendingDeleteFolderModelDAO();

	private static final String FIND_BY_ACCOUNT_AND_FOLDERID = "SELECT FolderId FROM PendingDeleteFolder WHERE Account = ? AND FolderId = ?";

	public static BasePendingDeleteFolderModelDAO getInstance() {
		return self;
	}

	/** The folder id when the account's folder is pending delete, else null. */
	public Long findByAccountAndFolderId(Connection conn, long account, long folderId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(FIND_BY_ACCOUNT_AND_FOLDERID)) {
			ps.setLong(1, account);
			ps.setLong(2, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}
}
