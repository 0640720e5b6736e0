/*
 * Inserts a broken-report row holding a relay id and a location, with Time set by the database's
 * NOW function. The one-argument save opens and closes its own connection, while the two-argument
 * save leaves the supplied connection open.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.obmevia.metadata.model.BrokenReport;

public class BrokenReportDAO {
	private static final String SAVE = "INSERT INTO BrokenReport(RelayId, Location, Time) " +
			"VALUES(?, ?, { fn NOW() })";
	
	public static int save(BrokenReport br) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return save(br, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	public static int save(BrokenReport br, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(SAVE);
			// The pre-incremented counter binds RelayId to parameter 1 and Location to parameter
			// 2, matching the column order in SAVE.
			int i = 0;
			stmt.setString(++i, br.getRelayId());
			stmt.setString(++i, br.getLocation());
			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
}
