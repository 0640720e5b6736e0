/*
 * Reads, inserts and clears rows of the CriterionConfiguration table, which holds level
 * thresholds, a heartbeat interval, a minimum candidate count and a drive count per group. Each
 * operation has one form that opens and closes its own connection and one that runs on the
 * caller's connection and closes only its statement. Because save only inserts and load reads just
 * the first row returned, replacing the stored configuration takes deleteAll followed by save.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.metadata.model.CriterionConfiguration;

public class CriterionConfigurationDAO {
	private static final String GET_ALL = "SELECT * from CriterionConfiguration";
	private static final String SAVE = "INSERT INTO CriterionConfiguration (MinCandidate ,NormalLevel ,WarningLevel ,CriticalLevel ,HeartBeatInterval ,DriveCountOfDriveGroup) " +
			"VALUES (?,?,?,?,?,?)";
	private static final String DELETE_ALL = "DELETE FROM CriterionConfiguration";
	
	public static CriterionConfiguration load() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return load(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	public static CriterionConfiguration load(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(GET_ALL);
			rs = stmt.executeQuery();
			// Stays null when the table is empty, so load returns null rather than a default
			// configuration.
			CriterionConfiguration cc = null;
			if (rs.next()) {
				// DriveCountOfDriveGroup is read with getObject and cast, so a SQL NULL arrives as
				// a null Integer instead of the 0 that getInt would give.
				cc = new CriterionConfiguration(
						rs.getInt("MinCandidate"),
						rs.getInt("NormalLevel"),
						rs.getInt("WarningLevel"),
						rs.getInt("CriticalLevel"),
						rs.getInt("HeartBeatInterval"),
						(Integer)rs.getObject("DriveCountOfDriveGroup")
						);
			}
			return cc;
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
	}
	
	public static int save(CriterionConfiguration obj) throws SQLException {
		// The connection is obtained before the try, so if opening it fails the exception
		// propagates with nothing to close.
		Connection conn = ConnectionUtil.getConnection();
		try {
			return save(obj, conn);
		} finally {
			conn.close();
		}
	}
	
	public static int save(CriterionConfiguration obj, Connection conn) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(SAVE);
		try {
			int i = 0;
			stmt.setInt(++i, obj.getMinCandidate());
			stmt.setInt(++i, obj.getNormalLevel());
			stmt.setInt(++i, obj.getWarningLevel());
			stmt.setInt(++i, obj.getCriticalLevel());
			stmt.setInt(++i, obj.getHeartBeatInterval());
			stmt.setInt(++i, obj.getDriveCountOfDriveGroup());
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}
	}
	
	public static int deleteAll() throws SQLException {
		Connection conn = ConnectionUtil.getConnection();
		try {
			return deleteAll(conn);
		} finally {
			conn.close();
		}
	}
	
	public static int deleteAll(Connection conn) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(DELETE_ALL);
		try {
			return stmt.executeUpdate();
		} finally {
			stmt.close();
		}		
	}
}
