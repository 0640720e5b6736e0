/*
 * Callers find a row for some content, then either insert a new one or raise the counter of the
 * one found, and can change a row's status. Lookups without a Connection argument open and close
 * their own. The writing methods take only the caller's connection and leave commit and close to
 * it.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import net.obmevia.dao.omnistore.modal.ChecksumTable;

/**
 * ChecksumTable holds one row per stored content. A row is found by size, checksum and storage
 * type (a null storage type matches only rows without one); rows in status '99' (locations
 * lost) are never found.
 */
public class ChecksumTableDAO {
	/**
	 * Ends in AND so that findChecksum can append the storage-type test, which differs for null
	 * because StorageType = NULL would match nothing.
	 */
	private static final String FIND = "SELECT CSID, Checksum, FileSize, StorageType, Location1, Location2, IsInfected "
			+ "FROM ChecksumTable WHERE FileSize = ? AND Checksum = ? AND Status <> '99' AND ";
	private static final String INSERT = "INSERT INTO ChecksumTable (Checksum, FileSize, StorageType, Location1, Location2, "
			+ "IsInfected, Counter, Status) VALUES (?, ?, ?, ?, ?, ?, 1, ?)";
	private static final String INCREASE_COUNTER = "UPDATE ChecksumTable SET Counter = Counter + 1 WHERE CSID = ?";
	private static final String UPDATE_STATUS = "UPDATE ChecksumTable SET Status = ? WHERE CSID = ?";

	public static boolean isChecksumExisted(Long fileSize, String checksum, Integer storageType) throws SQLException {
		return findChecksum(fileSize, checksum, storageType) != null;
	}

	public static boolean isChecksumExisted(Long fileSize, String checksum, Integer storageType, Connection conn) throws SQLException {
		return findChecksum(fileSize, checksum, storageType, conn) != null;
	}

	public static ChecksumTable findChecksum(Long fileSize, String checksum, Integer storageType) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return findChecksum(fileSize, checksum, storageType, conn);
		}
	}

	/**
	 * The oldest matching row, or null.
	 */
	public static ChecksumTable findChecksum(Long fileSize, String checksum, Integer storageType, Connection conn) throws SQLException {
		// Example: storageType 3 gives "... AND StorageType = ? ORDER BY CSID" with three
		// parameters, while null gives "StorageType IS NULL" with only two, which is why setInt
		// below is conditional.
		String sql = FIND + (storageType == null ? "StorageType IS NULL" : "StorageType = ?") + " ORDER BY CSID";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			// A null fileSize throws NullPointerException here.
			stmt.setLong(1, fileSize.longValue());
			stmt.setString(2, checksum);
			if (storageType != null) {
				stmt.setInt(3, storageType.intValue());
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				ChecksumTable ct = new ChecksumTable();
				ct.setCSID(rs.getLong("CSID"));
				ct.setChecksum(rs.getString("Checksum"));
				ct.setFileSize(rs.getLong("FileSize"));
				// getObject with Integer.class keeps a NULL storage type as null instead of
				// turning it into 0.
				ct.setStorageType(rs.getObject("StorageType", Integer.class));
				ct.setLocation1(rs.getString("Location1"));
				ct.setLocation2(rs.getString("Location2"));
				// A NULL IsInfected reads as false.
				ct.setInfected(rs.getBoolean("IsInfected"));
				return ct;
			}
		}
	}

	/**
	 * Inserts a row referenced once (Counter 1) and returns its CSID.
	 */
	public static Long insertChecksum(ChecksumTable ct, String status, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(INSERT, Statement.RETURN_GENERATED_KEYS)) {
			stmt.setString(1, ct.getChecksum());
			stmt.setLong(2, ct.getFileSize());
			// setObject with an explicit type lets a null storage type be written as SQL NULL,
			// which setInt could not do.
			stmt.setObject(3, ct.getStorageType(), Types.INTEGER);
			stmt.setString(4, ct.getLocation1());
			stmt.setString(5, ct.getLocation2());
			stmt.setBoolean(6, ct.isInfected());
			// The status is stored as text, like the '99' that the lookup filters on.
			stmt.setString(7, status);
			stmt.executeUpdate();
			try (ResultSet rs = stmt.getGeneratedKeys()) {
				if (!rs.next()) {
					// Thrown when the driver returns no generated key, so a caller never gets a
					// null CSID.
					throw new SQLException("No CSID generated for checksum " + ct.getChecksum());
				}
				return Long.valueOf(rs.getLong(1));
			}
		}
	}

	public static boolean increaseChecksumCounterByCSID(Long csid, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(INCREASE_COUNTER)) {
			stmt.setLong(1, csid.longValue());
			// False when no row has this CSID; in that case no counter changes.
			return stmt.executeUpdate() > 0;
		}
	}

	public static boolean updateChecksumStatusByCSID(Long csid, String status, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(UPDATE_STATUS)) {
			stmt.setString(1, status);
			stmt.setLong(2, csid.longValue());
			// Setting the status to '99' hides the row from every later lookup.
			return stmt.executeUpdate() > 0;
		}
	}
}
