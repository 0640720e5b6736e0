/*
 * Reads, writes and deletes companion rows, and also writes two link tables: VideoSnapshotFile for
 * snapshots and CompanionFile for the older scheme. Overloads without a Connection open and close
 * their own through ConnectionUtil, and those that take one leave it open. Only
 * InsertCompanionFile uses a transaction, so the new file row and its link appear together or not
 * at all.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.zallenor.dao.omnistore.model.CompanionFileModal;

import net.obmevia.dao.omnistore.modal.UserFileTable;

/**
 * CompanionFileTable: one companion (converted video ...) per original file id and type. A row is
 * found and deleted by (OrigFileId, Type) and updated by its CompanionID.
 */
public class CompanionFileDAO {
	/**
	 * TOP 1 with ORDER BY CreatedTime DESC picks the newest row when several rows share the file
	 * id and type.
	 */
	private static final String SELECT_BY_ID_TYPE = "SELECT TOP 1 CompanionID, OrigFileId, Type, Location1, Location2, FileSize, State, IsOrigFile, Arguments, Remark, "
			+ "CreatedTime, LastAccessTime "
			+ "FROM CompanionFileTable WHERE OrigFileId = ? AND Type = ? ORDER BY CreatedTime DESC";
	private static final String UPDATE = "UPDATE CompanionFileTable SET Location1 = ?, Location2 = ?, FileSize = ?, State = ?, "
			+ "LastAccessTime = ? WHERE CompanionID = ?";
	private static final String DELETE_BY_ID_TYPE = "DELETE FROM CompanionFileTable WHERE OrigFileId = ? AND Type = ?";

	public static CompanionFileModal getCompanionFileByIdType(long fileId, String type) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return getCompanionFileByIdType(fileId, type, conn);
		}
	}

	/**
	 * The companion of the file with this type, or null.
	 */
	public static CompanionFileModal getCompanionFileByIdType(long fileId, String type, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ID_TYPE)) {
			stmt.setLong(1, fileId);
			stmt.setString(2, type);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				CompanionFileModal m = new CompanionFileModal();
				// CompanionID is handled as a string both here and in the WHERE clause of the
				// update.
				m.setCompanionID(rs.getString("CompanionID"));
				m.setOrigFileId(rs.getLong("OrigFileId"));
				m.setType(rs.getString("Type"));
				m.setLocation1(rs.getString("Location1"));
				m.setLocation2(rs.getString("Location2"));
				m.setFileSize(rs.getLong("FileSize"));
				// getInt and getLong turn a NULL State or FileSize into 0, and getBoolean turns a
				// NULL IsOrigFile into false.
				m.setState(rs.getInt("State"));
				m.setIsOrigFile(rs.getBoolean("IsOrigFile"));
				m.setArguments(rs.getString("Arguments"));
				m.setRemark(rs.getString("Remark"));
				m.setCreatedTime(rs.getTimestamp("CreatedTime"));
				m.setLastAccessTime(rs.getTimestamp("LastAccessTime"));
				return m;
			}
		}
	}

	public static int insertCompanionFileTable(CompanionFileModal m) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// The row's columns and SQL come from the model's own insert method; this method only
			// supplies the connection and closes it.
			return m.insert(conn);
		}
	}

	/**
	 * Only the locations, size, state and last access time change; type, arguments, remark and
	 * created time keep their stored values.
	 */
	public static int updateCompanionFileTable(CompanionFileModal m) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(UPDATE)) {
			stmt.setString(1, m.getLocation1());
			stmt.setString(2, m.getLocation2());
			stmt.setLong(3, m.getFileSize());
			stmt.setInt(4, m.getState());
			stmt.setTimestamp(5, m.getLastAccessTime());
			stmt.setString(6, m.getCompanionID());
			// Returns the number of rows changed, which is 0 when no row has this CompanionID.
			return stmt.executeUpdate();
		}
	}

	public static int deleteCompanionFileTable(CompanionFileModal m) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return deleteCompanionFileTable(m, conn);
		}
	}

	private static final String INSERT_VIDEO_SNAPSHOT = "INSERT INTO VideoSnapshotFile (FileId, OrigFileId) VALUES (?, ?)";

	/** Links a snapshot file (a UserFileTable row) to its video; true when the link was written. */
	public static boolean InsertVideoSnapshot(long snapshotFileId, long videoFileId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(INSERT_VIDEO_SNAPSHOT)) {
			stmt.setLong(1, snapshotFileId);
			stmt.setLong(2, videoFileId);
			return stmt.executeUpdate() > 0;
		}
	}

	/** As deleteCompanionFileTable(m), on the caller's connection (left open). */
	public static int deleteCompanionFileTable(CompanionFileModal m, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(DELETE_BY_ID_TYPE)) {
			// Deletes by file id and type, not by CompanionID, so every row for that pair is
			// removed, not just the one the lookup returns.
			stmt.setLong(1, m.getOrigFileId());
			stmt.setString(2, m.getType());
			return stmt.executeUpdate();
		}
	}

	private static final String INSERT_OLD_COMPANION = "INSERT INTO CompanionFile (FileId, OrigFileId, Kind) VALUES (?, ?, ?)";

	/**
	 * The older scheme: stores the companion as a file row of its own (its new FileId is set on it) and
	 * links it to the original as its companion of the kind, in one transaction.
	 */
	public static void InsertCompanionFile(UserFileTable companion, long origFileId, int kind) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			conn.setAutoCommit(false);
			try (PreparedStatement stmt = conn.prepareStatement(INSERT_OLD_COMPANION)) {
				Long fileId = UserFileTableDAO.insertUserFile(companion, conn);
				stmt.setLong(1, fileId.longValue());
				stmt.setLong(2, origFileId);
				stmt.setInt(3, kind);
				stmt.executeUpdate();
				// The FileId is set on the companion only after the commit, so a failed call
				// leaves the object unchanged.
				conn.commit();
				companion.setFileid(fileId);
			} catch (SQLException e) {
				// A SQLException from either insert undoes both before it is rethrown.
				conn.rollback();
				throw e;
			} finally {
				// Auto-commit is restored on every path before try-with-resources closes the
				// connection.
				conn.setAutoCommit(true);
			}
		}
	}
}
