/*
 * Stand-in for the maker's utility library (com.zallenor.utils): null-safe closing and rolling back of
 * JDBC resources. close(...) reports the first failure as SQLException; the *Quietly forms swallow it.
 * Also tells an integrity-constraint violation (SQLState class 23) from other SQL errors.
 */
package com.zallenor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtils {

	public static void close(Connection conn) throws SQLException {
		if (conn != null) {
			conn.close();
		}
	}

	public static void close(Statement stmt) throws SQLException {
		close(stmt, null);
	}

	/** Closes the result set, then the statement, even if the first close fails. */
	public static void close(Statement stmt, ResultSet rs) throws SQLException {
		SQLException first = null;
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			first = e;
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			if (first == null) {
				first = e;
			}
		}
		if (first != null) {
			throw first;
		}
	}

	public static void closeQuietly(Connection conn) {
		try {
			close(conn);
		} catch (SQLException e) {
			// quietly
		}
	}

	public static void closeQuietly(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// quietly
		}
	}

	public static void closeQuietly(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// quietly
		}
	}

	public static void closeQuietly(Statement stmt, ResultSet rs) {
		closeQuietly(rs);
		closeQuietly(stmt);
	}

	public static void closeQuietly(Connection conn, Statement stmt, ResultSet rs) {
		closeQuietly(rs);
		closeQuietly(stmt);
		closeQuietly(conn);
	}

	public static void rollbackQuietly(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (SQLException e) {
			// quietly
		}
	}

	/** Rolls back as rollbackQuietly does: a null connection or a failing rollback is let be. */
	public static void rollback(Connection conn) {
		rollbackQuietly(conn);
	}

	/** True when the error is an integrity-constraint violation (a duplicate key ...): SQLState class 23. */
	public static boolean isIntegrityConstraintViolated(SQLException e) {
		return e.getSQLState() != null && e.getSQLState().startsWith("23");
	}
}
