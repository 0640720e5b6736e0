/* Stand-in for the maker's omnistore DAO library: reads UserFileTable rows as UserFileModel. */
package com.zallenor.dao.omnistore;

import com.zallenor.dao.omnistore.model.UserFileModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserFileModelDAO {

	private static final UserFileModelDAO self = new UserFileModelDAO();

	private static final String FIND_BY_ID = "SELECT Parent, RawFileName, Account FROM UserFileTable WHERE FileId = ?";

	public static UserFileModelDAO getInstance() {
		return self;
	}

	/** The file's row, or null when there is no such file. */
	public UserFileModel findById(Connection conn, long fileId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(FIND_BY_ID)) {
			ps.setLong(1, fileId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				UserFileModel model = new UserFileModel();
				model.setParent(rs.getLong("Parent"));
				model.setRawFileName(rs.getString("RawFileName"));
				model.setAccount(rs.getLong("Account"));
				return model;
			}
		}
	}
}
