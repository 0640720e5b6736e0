/*
 * Loads the whole StoragePairConfig table into a map keyed by PairId. The connection-less overload
 * opens a connection for one read and closes it afterwards.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.obmevia.metadata.model.StoragePairConfig;

public class StoragePairConfigDAO {
	private static final String GET_PAIR_CONFIG = "SELECT PairId ,Protocol ,MachineId1 ,MachineId2 ,DriveId1 ,DriveId2 ,PairStatus FROM StoragePairConfig";

	public static Map<String, StoragePairConfig> getAll() throws SQLException 
	{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getAll(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * Each row becomes one StoragePairConfig; a later row with the same PairId replaces the
	 * earlier entry. The result is empty when the table has no rows.
	 */
	public static Map<String, StoragePairConfig> getAll(Connection conn) throws SQLException 
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, StoragePairConfig> map = new HashMap<String, StoragePairConfig>();

		try {
			stmt = conn.prepareStatement(GET_PAIR_CONFIG);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StoragePairConfig spc = new StoragePairConfig();
				spc.setPairId(rs.getString("PairId"));
				spc.setPairStatus(rs.getInt("PairStatus"));
				spc.setMachineId1(rs.getString("MachineId1"));
				spc.setMachineId2(rs.getString("MachineId2"));
				spc.setDriveId1(rs.getString("DriveId1"));
				spc.setDriveId2(rs.getString("DriveId2"));
				spc.setProtocol(rs.getString("Protocol"));
				
				map.put(new String(spc.getPairId()), spc);
			}
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return map;
	}
	
}
