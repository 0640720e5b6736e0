/*
 * Fetches older-version rows on a fresh or caller-supplied connection and maps each row through
 * one shared reader, so both queries return the same fields.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.dao.omnistore.modal.FileDiffTrunk;

/**
 * Older versions of a file, kept in FileDiffTrunk by (FileId, Version).
 */
public class FileDiffTrunkDAO {
	private static final String COLUMNS = "SELECT Version, TrunkFolderPath1, TrunkFolderPath2, FileSize, CreateTime FROM FileDiffTrunk ";
	/**
	 * Uses Version >= ? in descending order. Example: with versions 1 to 5 stored, asking for
	 * version 3 gives 5, 4, 3.
	 */
	private static final String SELECT_FROM_VERSION = COLUMNS + "WHERE FileId = ? AND Version >= ? ORDER BY Version DESC";
	/**
	 * An exact match, whereas the list query also includes newer versions.
	 */
	private static final String SELECT_VERSION = COLUMNS + "WHERE FileId = ? AND Version = ?";

	public static List<FileDiffTrunk> getBunchFileDiffTrunkByVersion(long fileId, int version) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			// Opens and closes its own connection around the Connection overload.
			return getBunchFileDiffTrunkByVersion(fileId, version, conn);
		}
	}

	/**
	 * The versions from the newest back to the given one, in that order, so that applying them
	 * one after another to the current file rebuilds the given version.
	 */
	public static List<FileDiffTrunk> getBunchFileDiffTrunkByVersion(long fileId, int version, Connection conn) throws SQLException {
		// Created before the query, so no matching rows gives an empty list, never null.
		List<FileDiffTrunk> list = new ArrayList<FileDiffTrunk>();
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_FROM_VERSION)) {
			stmt.setLong(1, fileId);
			stmt.setInt(2, version);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					list.add(read(rs));
				}
			}
		}
		return list;
	}

	/**
	 * The given version, or null.
	 */
	public static FileDiffTrunk getFileDiffTrunkByVersion(long fileId, int version) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_VERSION)) {
			stmt.setLong(1, fileId);
			stmt.setInt(2, version);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? read(rs) : null;
			}
		}
	}

	/**
	 * Reads columns by name, so every name used here must appear in COLUMNS.
	 */
	private static FileDiffTrunk read(ResultSet rs) throws SQLException {
		return new FileDiffTrunk(rs.getInt("Version"), rs.getString("TrunkFolderPath1"), rs.getString("TrunkFolderPath2"),
				rs.getLong("FileSize"), rs.getTimestamp("CreateTime"));
	}
}
