/*
 * Asks the database server for its current time with one query on a fresh connection, and returns
 * null when the query yields no row.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SyncTimeDAO {
	private static final String SELECT_NOW = "SELECT GETDATE()";

	/**
	 * The database's clock; also a cheap check that the database answers.
	 */
	public static Timestamp getSystemtime() throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_NOW);
				ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getTimestamp(1) : null;
		}
	}
}
