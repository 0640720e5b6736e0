/*
 * Stores tokens in the MDToken table keyed by remote IP, with the creation time set by the
 * database clock on insert. Callers can insert a token, replace the token text for an IP, look a
 * row up by its token text, list an IP's rows newest first, and delete rows older than a given
 * age. Every one-argument method opens and closes its own connection, and each overload that takes
 * a connection closes only its statement and result set.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.metadata.model.MDToken;

public class MDTokenDAO {

	private static final String SAVE = "INSERT INTO MDToken(RemoteIP, Token, CreatedTime) " +
			"VALUES(?, ?, { fn NOW() })";
	/**
	 * Changes the token on every row for that IP but leaves CreatedTime as it was, so an updated
	 * token keeps the age that deleteExpired measures.
	 */
	private static final String UPDATE = "UPDATE MDToken SET Token = ? WHERE RemoteIP = ?";
	private static final String LIST_BY_REMOTE_IP = "SELECT * FROM MDToken " +
			"WHERE RemoteIP = ? ORDER BY CreatedTime DESC";
	private static final String FIND_BY_TOKEN = "SELECT * FROM MDToken WHERE Token = ?";
	/**
	 * Removes every row created before the bound cutoff; the cutoff comes from the Java clock,
	 * whereas save stamps CreatedTime with the database's NOW.
	 */
	private static final String DELETE = "DELETE FROM MDToken WHERE CreatedTime < ?";
	
	
	public static int save(MDToken token) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return save(token, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}	
	
	public static int save(MDToken token, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(SAVE);
			int i = 0;
			stmt.setString(++i, token.getRemoteIP());
			stmt.setString(++i, token.getToken());
			return stmt.executeUpdate();			
		} finally {
			DBUtils.closeQuietly(stmt);
		}		
	}	
	
	public static int update(MDToken token) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return update(token, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}	
	

	public static int update(MDToken token, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(UPDATE);
			int i = 0;
			stmt.setString(++i, token.getToken());
			stmt.setString(++i, token.getRemoteIP());
			return stmt.executeUpdate();			
		} finally {
			DBUtils.closeQuietly(stmt);
		}		
	}	
	
	
	public static void deleteExpired(long duration) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			deleteExpired(duration, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}
	
	public static void deleteExpired(long duration, Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(DELETE);
			int i = 0;
			// The duration is in milliseconds: with a duration of 3600000 and a current time of T,
			// rows created before T minus one hour are removed. The row count from executeUpdate
			// is discarded.
			stmt.setTimestamp(++i, new java.sql.Timestamp(System.currentTimeMillis() - duration));
			stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}		
	}


	public static MDToken findByToken(String token) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return findByToken(token, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}
	
	public static MDToken findByToken(String tokenStr, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(FIND_BY_TOKEN);
			stmt.setString(1, tokenStr);
			rs = stmt.executeQuery();
			// Returns null when nothing matches; if several rows share the token, only the first
			// row the driver returns is used.
			if (!rs.next()) {
				return null;
			}
			MDToken token = fetchMDToken(rs);
			return token;		
		}finally {
			DBUtils.closeQuietly(stmt, rs);
		}
	}

	public static List<MDToken> listByRemoteIP(String remoteIP) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return listByRemoteIP(remoteIP, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}
	
	public static List<MDToken> listByRemoteIP(String remoteIP, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the query, so an IP with no rows yields an empty list rather than null.
		List<MDToken> list = new ArrayList<MDToken>();
		
		try {
			stmt = conn.prepareStatement(LIST_BY_REMOTE_IP);
			stmt.setString(1, remoteIP);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				MDToken token = fetchMDToken(rs);
				list.add(token);
			}
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return list;
	}
	
	/**
	 * Reads the row by column name, so the SELECT * queries must return columns named RemoteIP,
	 * Token and CreatedTime.
	 */
	private static MDToken fetchMDToken(ResultSet rs) throws SQLException {
		MDToken token = new MDToken(
				rs.getString("RemoteIP"),
				rs.getString("Token"),
				rs.getTimestamp("CreatedTime")
				);
		return token;
	}
}
