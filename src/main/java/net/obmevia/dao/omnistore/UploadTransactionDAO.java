/*
 * Stores, reads, partly updates and removes the UploadTransaction row that tracks an upload by its
 * TransactionId. A transaction is inserted once, rewritten field by field with
 * UpdateUploadTransaction as the upload goes on, and deleted at the end. The insert and the delete
 * need the caller's connection, so they can share its transaction with other writes. Path lists
 * are split into two columns by getPath and rebuilt from them by getPaths.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.dao.omnistore.modal.UploadTransaction;

/**
 * Uploads in progress, one UploadTransaction row per TransactionId. Location and OrgLocation are
 * kept in two columns each (Location1/2, OrgLocation1/2); a missing path is NULL.
 */
public class UploadTransactionDAO {
	/**
	 * One column list serves both the SELECT and the INSERT, so the INSERT placeholders must stay
	 * in this order; Time is the 16th, wrapped in COALESCE.
	 */
	private static final String COLUMNS = "TransactionId, FileId, Parent, FileDisplay, Checksum, ChecksumGen, FileSize, "
			+ "IsEncrypted, IsBackup, Attribute, Location1, Location2, OrgLocation1, OrgLocation2, PairId, Time, UploaderAccount, "
			+ "SyncFolderId";
	private static final String SELECT = "SELECT " + COLUMNS + " FROM UploadTransaction WHERE TransactionId = ?";
	private static final String INSERT = "INSERT INTO UploadTransaction (" + COLUMNS + ") "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(?, CURRENT_TIMESTAMP), ?, ?)";
	private static final String DELETE = "DELETE FROM UploadTransaction WHERE TransactionId = ?";

	public static UploadTransaction FetchUploadTransaction(String tranId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return FetchUploadTransaction(tranId, conn);
		}
	}

	/**
	 * The transaction, or null.
	 */
	public static UploadTransaction FetchUploadTransaction(String tranId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT)) {
			stmt.setString(1, tranId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				UploadTransaction t = new UploadTransaction();
				t.setTransactionId(rs.getString("TransactionId"));
				// Nullable numeric columns are read as Long objects, so SQL NULL stays null
				// instead of becoming 0.
				t.setFileId(rs.getObject("FileId", Long.class));
				t.setParent(rs.getObject("Parent", Long.class));
				t.setFileDisplay(rs.getString("FileDisplay"));
				t.setChecksum(rs.getString("Checksum"));
				t.setChecksumGen(rs.getString("ChecksumGen"));
				t.setFileSize(rs.getObject("FileSize", Long.class));
				t.setIsEncrypted(rs.getInt("IsEncrypted"));
				t.setIsBackup(rs.getInt("IsBackup"));
				t.setAttribute(rs.getString("Attribute"));
				// Only the first two paths are kept in the row, and getPaths skips NULL columns,
				// so positions are not preserved: Location1 NULL with Location2 "b" reads back as
				// ["b"].
				t.setLocation(getPaths(rs, "Location1", "Location2"));
				t.setOrgLocation(getPaths(rs, "OrgLocation1", "OrgLocation2"));
				t.setPairId(rs.getString("PairId"));
				t.setTime(rs.getTimestamp("Time"));
				t.setUploaderAccount(rs.getObject("UploaderAccount", Long.class));
				t.setSyncFolderId(rs.getObject("SyncFolderId", Long.class));
				return t;
			}
		}
	}

	/**
	 * A null Time is stored as the current time.
	 */
	public static int InsertUploadTransaction(UploadTransaction t, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(INSERT)) {
			stmt.setString(1, t.getTransactionId());
			// setObject with a declared type writes SQL NULL for a null Long.
			stmt.setObject(2, t.getFileId(), Types.BIGINT);
			stmt.setObject(3, t.getParent(), Types.BIGINT);
			stmt.setString(4, t.getFileDisplay());
			stmt.setString(5, t.getChecksum());
			stmt.setString(6, t.getChecksumGen());
			stmt.setObject(7, t.getFileSize(), Types.BIGINT);
			stmt.setInt(8, t.getIsEncrypted());
			stmt.setInt(9, t.getIsBackup());
			stmt.setString(10, t.getAttribute());
			// A list shorter than two yields NULL for each missing column; paths after the second
			// are not stored.
			stmt.setString(11, getPath(t.getLocation(), 0));
			stmt.setString(12, getPath(t.getLocation(), 1));
			stmt.setString(13, getPath(t.getOrgLocation(), 0));
			stmt.setString(14, getPath(t.getOrgLocation(), 1));
			stmt.setString(15, t.getPairId());
			stmt.setTimestamp(16, t.getTime());
			stmt.setObject(17, t.getUploaderAccount(), Types.BIGINT);
			stmt.setObject(18, t.getSyncFolderId(), Types.BIGINT);
			return stmt.executeUpdate();
		}
	}

	public static int UpdateUploadTransaction(UploadTransaction t) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return UpdateUploadTransaction(t, conn);
		}
	}

	/**
	 * Writes only the fields that are not null (a location list replaces both of its columns), except
	 * ChecksumGen, which is always written: Resume clears it (null) once a later chunk is appended, so
	 * only a file sent in one piece keeps a server checksum. IsEncrypted and IsBackup stay as inserted.
	 * Time is set to the given time, or to the current time when it is null.
	 */
	public static int UpdateUploadTransaction(UploadTransaction t, Connection conn) throws SQLException {
		// columns and values grow in step, so the n-th column name pairs with the n-th value; the
		// SQL and the bindings below both follow this order.
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		add(columns, values, "FileId", t.getFileId());
		add(columns, values, "Parent", t.getParent());
		add(columns, values, "FileDisplay", t.getFileDisplay());
		add(columns, values, "Checksum", t.getChecksum());
		columns.add("ChecksumGen");
		values.add(t.getChecksumGen());
		add(columns, values, "FileSize", t.getFileSize());
		add(columns, values, "Attribute", t.getAttribute());
		if (t.getLocation() != null) {
			columns.add("Location1");
			values.add(getPath(t.getLocation(), 0));
			columns.add("Location2");
			values.add(getPath(t.getLocation(), 1));
		}
		if (t.getOrgLocation() != null) {
			columns.add("OrgLocation1");
			values.add(getPath(t.getOrgLocation(), 0));
			columns.add("OrgLocation2");
			values.add(getPath(t.getOrgLocation(), 1));
		}
		add(columns, values, "PairId", t.getPairId());
		add(columns, values, "UploaderAccount", t.getUploaderAccount());
		add(columns, values, "SyncFolderId", t.getSyncFolderId());

		// Time always comes first, so it is parameter 1; the chosen columns follow from parameter
		// 2, and TransactionId is last. Example: with FileId 5 and Checksum "x" set and everything
		// else null, the SQL is SET Time = COALESCE(?, CURRENT_TIMESTAMP), FileId = ?, Checksum =
		// ?, ChecksumGen = ? WHERE TransactionId = ?, bound to null, 5, "x", null and the id.
		StringBuilder sql = new StringBuilder("UPDATE UploadTransaction SET Time = COALESCE(?, CURRENT_TIMESTAMP)");
		for (String column : columns) {
			sql.append(", ").append(column).append(" = ?");
		}
		sql.append(" WHERE TransactionId = ?");
		try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
			int i = 1;
			stmt.setTimestamp(i++, t.getTime());
			for (Object value : values) {
				// A value here is null only for ChecksumGen or for a location column the list
				// doesn't reach. Those are bound as NULL with a declared type, because a bare null
				// carries no SQL type to send.
				if (value == null) {
					stmt.setNull(i++, Types.VARCHAR);
				} else {
					stmt.setObject(i++, value);
				}
			}
			stmt.setString(i, t.getTransactionId());
			// Returns the row count, which is 0 when no row has that TransactionId.
			return stmt.executeUpdate();
		}
	}

	/**
	 * Returns the number of rows deleted, 0 for an unknown id; the connection stays open.
	 */
	public static int DeleteUploadTransaction(String tranId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(DELETE)) {
			stmt.setString(1, tranId);
			return stmt.executeUpdate();
		}
	}

	private static void add(List<String> columns, List<Object> values, String column, Object value) {
		if (value != null) {
			columns.add(column);
			values.add(value);
		}
	}

	private static String getPath(List<String> paths, int index) {
		return (paths != null && paths.size() > index) ? paths.get(index) : null;
	}

	private static ArrayList<String> getPaths(ResultSet rs, String column1, String column2) throws SQLException {
		String path1 = rs.getString(column1);
		String path2 = rs.getString(column2);
		// When both columns are NULL the result is a null list rather than an empty one, so
		// writing the object back through UpdateUploadTransaction leaves those columns untouched.
		if (path1 == null && path2 == null) {
			return null;
		}
		ArrayList<String> paths = new ArrayList<String>();
		if (path1 != null) {
			paths.add(path1);
		}
		if (path2 != null) {
			paths.add(path2);
		}
		return paths;
	}
}
