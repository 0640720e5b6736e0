/*
 * Lists every row of the StorageDevice table as StorageDevice objects holding IP, host, state and
 * remark. The no-argument listAll opens a connection, delegates to the overload and then closes
 * the connection. The overload runs on the caller's connection and closes only its statement and
 * result set.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.metadata.model.StorageDevice;

public class StorageDeviceDAO {
	private static final String LIST_ALL = "SELECT * FROM StorageDevice";
	
	/**
	 * 列出所有StorageDevice
	 */
	public static List<StorageDevice> listAll() throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return listAll(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}		
	}	
	
	public static List<StorageDevice> listAll(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Built before the query, so an empty table gives an empty list rather than null; rows
		// come in whatever order the database returns them, because the query has no ORDER BY.
		List<StorageDevice> list = new ArrayList<StorageDevice>();
		
		try {
			stmt = conn.prepareStatement(LIST_ALL);
			rs = stmt.executeQuery();			
			while (rs.next()) {
				StorageDevice sd = fetchStorageDevice(rs);
				list.add(sd);
			}
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return list;
	}
	
	private static StorageDevice fetchStorageDevice(ResultSet rs) throws SQLException {
        // Reads columns by name, so the table must keep columns named IP, Host, State and Remark
        // for SELECT * to map correctly.
        StorageDevice sd = new StorageDevice(
                rs.getString("IP"),
                rs.getString("Host"),
                rs.getInt("State"),
                rs.getString("Remark"));
        return sd;
	}	
}
