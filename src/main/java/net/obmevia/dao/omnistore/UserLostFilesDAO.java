/*
 * Reads one lost-file row and updates its recovery status, both keyed by account plus file id. The
 * methods that take a Connection leave it open for the caller. The short update overload opens its
 * own connection and closes it after the single update.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.UserLostFiles;

/**
 * Files whose content was lost (UserLostFiles), by account and file id.
 */
public class UserLostFilesDAO {
	private static final String SELECT = "SELECT FileId, Parent, Checksum, FileSize, Location1, Location2, IsBackupFile, "
			+ "IsEncrypted, IsRecovered FROM UserLostFiles WHERE Account = ? AND FileId = ?";
	private static final String UPDATE_STATUS = "UPDATE UserLostFiles SET IsRecovered = ?, Message = ? "
			+ "WHERE Account = ? AND FileId = ?";

	/**
	 * The lost file, or null.
	 */
	public static UserLostFiles getUserLostFiles(long account, Long fileId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT)) {
			stmt.setLong(1, account);
			// fileId is unboxed, so a null id throws NullPointerException before the query runs.
			stmt.setLong(2, fileId.longValue());
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// getObject with Long.class keeps a NULL Parent or FileSize as null, while
				// getBoolean and getInt turn NULL into false and 0.
				return new UserLostFiles(Long.valueOf(rs.getLong("FileId")), rs.getObject("Parent", Long.class),
						rs.getString("Checksum"), rs.getObject("FileSize", Long.class),
						rs.getString("Location1"), rs.getString("Location2"), rs.getBoolean("IsBackupFile"),
						rs.getBoolean("IsEncrypted"), rs.getInt("IsRecovered"));
			}
		}
	}

	public static int updateUserLostFilesStatus(long account, Long fileId, int status, String message) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return updateUserLostFilesStatus(account, fileId, status, message, conn);
		}
	}

	/**
	 * Sets IsRecovered to status and records the message; returns the number of rows changed.
	 */
	public static int updateUserLostFilesStatus(long account, Long fileId, int status, String message, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(UPDATE_STATUS)) {
			stmt.setInt(1, status);
			stmt.setString(2, message);
			stmt.setLong(3, account);
			stmt.setLong(4, fileId.longValue());
			// Returns 0 when no row matches; no row is inserted.
			return stmt.executeUpdate();
		}
	}
}
