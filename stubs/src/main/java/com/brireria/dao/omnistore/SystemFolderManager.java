/* Stand-in for the maker's omnistore DAO library: finds an account's personal system folders (e.g. "MyRecycleBin", "MyWastebin") in UserFolderTable. */
package com.brireria.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.UserFolderTable;

public class SystemFolderManager {

	private static final SystemFolderManager self = new SystemFolderManager();

	private static final String FIND_FOLDERID_BY_ACCOUNT_RAWNAME = "SELECT TOP 1 FolderId FROM UserFolderTable "
			+ "WHERE Account = ? AND RawFolderName = ? AND IsDeleted = 0 ORDER BY FolderId";

	public static SystemFolderManager getInstance() {
		return self;
	}

	/** The account's non-deleted folder of that raw name (the lowest FolderId), or null. */
	public UserFolderTable getPersonalSystemFolder(long account, String rawFolderName) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			long folderId;
			try (PreparedStatement ps = conn.prepareStatement(FIND_FOLDERID_BY_ACCOUNT_RAWNAME)) {
				ps.setLong(1, account);
				ps.setString(2, rawFolderName);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return null;
					folderId = rs.getLong(1);
				}
			}
			return UserFolderTableDAO.getFolderInfoByAccountFolderId(account, folderId, conn);
		}
	}
}
