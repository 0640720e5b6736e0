/*
 * Loads every RelayHealthThreshold row into a static map keyed by RelayType, holding four
 * watermark values per type. getCacheConstant fills the map, and getConstant hands out that same
 * map, so callers see nothing until a load has run. Rows are put into the existing map without
 * clearing it. A reload therefore overwrites matching types but keeps types no longer in the
 * table.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.obmevia.dao.omnistore.modal.RelayHealthThresholdModel;

public class CacheConstantDAO {
	
	private static CacheConstantDAO _constant = new CacheConstantDAO();
	/**
	 * Shared by all callers. It is written only by getCacheConstant and is never cleared.
	 */
	private static Map<String, RelayHealthThresholdModel> constant = new HashMap<String, RelayHealthThresholdModel>();
	
	private static final String get_Cache_Constant =
        "SELECT * FROM RelayHealthThreshold";
	
	public static CacheConstantDAO getInstance() {
		return _constant;
	}
	
	public static void getCacheConstant() throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			stmt = conn.prepareStatement(get_Cache_Constant);
			rset = stmt.executeQuery();
			// If two rows share a RelayType, the later row replaces the earlier one.
			while(rset.next()){
				String type = rset.getString("RelayType");
				constant.put(type, new RelayHealthThresholdModel(
						type,
						rset.getInt("ScoreHighWaterMark"),
						rset.getInt("ScoreLowWaterMark"),
						rset.getInt("ServerCountHighWaterMark"),
						rset.getInt("ServerCountLowWaterMark")
						));
			}
		} catch (SQLException e) {
			// The new exception carries only the original message text, not the original exception
			// as its cause.
			throw new SQLException("DB error:" + e.getMessage());
		} finally{
			// The connection is taken and closed here, so each load uses its own connection.
			DBUtils.close(conn, stmt, rset);
		}
	}
	
	/**
	 * Returns the live static map, so later loads show through to callers holding it.
	 */
	public Map<String, RelayHealthThresholdModel> getConstant(){
		return constant;
	}

}
