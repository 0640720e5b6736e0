/*
 * A stateless singleton that loads one share record per query on its own connection and lets the
 * model read the row itself.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.zallenor.dao.omnistore.model.DataAccess2FsEntryModel;

/**
 * Share records (DataAccess2FsEntry) as models.
 */
public class DataAccess2FsEntryModelDAO {
	/**
	 * Uses SELECT * because the model's constructor picks its own columns from the result set.
	 */
	private static final String SELECT = "SELECT * FROM DataAccess2FsEntry WHERE EntryId = ? AND IsFolder = ?";
	private static final DataAccess2FsEntryModelDAO self = new DataAccess2FsEntryModelDAO();

	public static DataAccess2FsEntryModelDAO getInstance() {
		return self;
	}

	/**
	 * The share record of the file or folder, or null.
	 */
	public DataAccess2FsEntryModel load(long entryId, boolean isFolder) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT)) {
			stmt.setLong(1, entryId);
			// IsFolder is bound as a boolean, so the same id can have separate file and folder
			// records.
			stmt.setBoolean(2, isFolder);
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first matching row is used.
				return rs.next() ? new DataAccess2FsEntryModel(rs) : null;
			}
		}
	}
}
