/* Stand-in for the maker's omnistore DAO library: queues folder tree-size / used-quota recounts in UpdateTreeSizeAndQuota. */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class BaseUpdateTreeSizeAndQuotaModelDAO {

	private static final BaseUpdateTreeSizeAndQuotaModelDAO self = new BaseUpdateTreeSizeAndQuotaModelDAO();

	private static final String INSERT = "INSERT INTO UpdateTreeSizeAndQuota (Account, FolderId) VALUES (?, ?)";

	public static BaseUpdateTreeSizeAndQuotaModelDAO getInstance() {
		return self;
	}

	/** Adds one request to the queue on the caller's connection; returns the row count. */
	public int insert(Connection conn, UpdateTreeSizeAndQuotaModel model) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
			ps.setLong(1, model.getAccount());
			if (model.getFolderid() == null)
				ps.setNull(2, Types.BIGINT);
			else
				ps.setLong(2, model.getFolderid());
			return ps.executeUpdate();
		}
	}
}
