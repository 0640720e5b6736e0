/*
 * Joins StorageHealthStatus with StorageDriveAllocationTable on DriveId to build Drive objects,
 * either for one machine or for all machines, and updates the health row of one drive on one
 * machine. Both queries select the same eleven columns, and fetchDrive reads rows by column name,
 * so the two select strings must keep those names in step with it. Because the join is inner, only
 * drives that have a row in both tables appear. The one-argument methods open and close their own
 * connection, and the overloads that take a connection leave it open.
 */
package net.obmevia.dao.metadata;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.metadata.model.Drive;
import net.obmevia.metadata.model.StorageHealthStatus;

public class DriveDAO {
	
	/**
	 * Uses the same select list as GET_ALL_DRIVES, narrowed to one MachineId that is bound as the
	 * only parameter.
	 */
	private static final String FIND_DRIVES_BY_MACHINE_ID = 
			"SELECT hs.DriveId, hs.Status, hs.Space, hs.Time, " +
			"da.PairId, da.DriveLetter, da.Address, hs.MachineId, hs.Cpu, hs.Memory, hs.Network " +
			"FROM StorageHealthStatus hs " +
			"INNER JOIN StorageDriveAllocationTable da ON hs.DriveId = da.DriveId " +
			"WHERE hs.MachineId = ?";	
	
	private static final String GET_ALL_DRIVES =
			"SELECT hs.DriveId, hs.Status, hs.Space, hs.Time, " +
			"da.PairId, da.DriveLetter, da.Address, hs.MachineId, hs.Cpu, hs.Memory, hs.Network " +
			"FROM StorageHealthStatus hs " +
			"INNER JOIN StorageDriveAllocationTable da ON hs.DriveId = da.DriveId";
	
	/**
	 * Sets the five metric columns and stamps Time from the database clock; a row is matched only
	 * when both MachineId and DriveId agree.
	 */
	private static final String UPDATE_STORAGE_HEALTH_STATUS = 
			"UPDATE StorageHealthStatus SET Cpu=?, Memory=?, Network=?, Space=?, Status=?, Time={ fn NOW() } " +
			"WHERE MachineId=? AND DriveId=?";
	
	/**
	 * 更新StorageHealthStatus中某台存储服务器的存储磁盘对应的状态
	 */
	public static int updateStorageHealthStatus(StorageHealthStatus hs) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return updateStorageHealthStatus(hs, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * 更新StorageHealthStatus中传入StorageHealthStatus到数据库中
	 */
	public static int updateStorageHealthStatus(StorageHealthStatus hs, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(UPDATE_STORAGE_HEALTH_STATUS);
			// Parameters 1 to 5 fill Cpu, Memory, Network, Space and Status in SET order, then
			// parameters 6 and 7 fill MachineId and DriveId in WHERE order; the result is the
			// number of rows changed, which is 0 when no row matches that pair.
			int i = 0;
			stmt.setInt(++i, hs.getCpu());
			stmt.setInt(++i, hs.getMemory());
			stmt.setInt(++i, hs.getNetwork());
			stmt.setInt(++i, hs.getSpace());
			stmt.setInt(++i, hs.getStatus());
			stmt.setString(++i, hs.getMachineId());
			stmt.setString(++i, hs.getDriveId());
			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * 按MachineId搜索对应已allocation disk下的StorageDrive
	 */
	public static List<Drive> findDrivesByMahcineId(String machineId) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return findDrivesByMahcineId(machineId, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	public static List<Drive> findDrivesByMahcineId(String machineId, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the query, so a machine with no drives gets an empty list rather than
		// null.
		List<Drive> list = new ArrayList<Drive>();
		try {
			stmt = conn.prepareStatement(FIND_DRIVES_BY_MACHINE_ID);
			stmt.setString(1, machineId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Drive dv = fetchDrive(rs);
				list.add(dv);
			}
			
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return list;
	}
	
	public static List<Drive> getAll() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getAll(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	public static List<Drive> getAll(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Drive> list = new ArrayList<Drive>();
		try {
			stmt = conn.prepareStatement(GET_ALL_DRIVES);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Drive dv = fetchDrive(rs);
				list.add(dv);
			}
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return list;
	}
	
	private static Drive fetchDrive(ResultSet rs) throws SQLException {
		Drive dv = new Drive();
		dv.setDriveId(rs.getString("DriveId"));
		dv.setStatus(rs.getInt("Status"));
		dv.setSpace(rs.getInt("Space"));
		// Time is stored as epoch milliseconds taken from the SQL timestamp.
		dv.setTime(rs.getTimestamp("Time").getTime());
		dv.setPairId(rs.getString("PairId"));
		dv.setDriveLetter(rs.getString("DriveLetter"));
		dv.setAddress(rs.getString("Address"));
		dv.setMachineId(rs.getString("MachineId"));
		dv.setCpu(rs.getInt("Cpu"));
		dv.setMemory(rs.getInt("Memory"));
		dv.setNetwork(rs.getInt("Network"));
		return dv;
	}
}
