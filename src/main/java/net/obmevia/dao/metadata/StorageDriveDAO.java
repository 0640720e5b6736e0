/*
 * Reads and writes StorageDrive rows keyed by IP and DriveName, plus the shared HeartBeatInterval
 * in CriterionConfiguration. Each operation that has no Connection parameter opens its own
 * connection, hands it to the matching overload and closes it when done, so transaction control
 * stays with callers that pass their own. saveOrUpdate inserts first and falls back to update on a
 * key clash. selectStorageDrive builds its SQL from a template, pages it, and marks each drive as
 * alive or stale against the heartbeat interval.
 */
package net.obmevia.dao.metadata;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.obmevia.metadata.model.StorageDrive;

public class StorageDriveDAO {

	/**
	 * Marker in the select_StorageDrive template, replaced by an empty string or a WHERE clause
	 * before the SQL is prepared.
	 */
	private static final String CONDITION = "[CONDITION]";
	/**
	 * Second template marker; every shown caller replaces it with an empty string.
	 */
	private static final String GROUPBY = "[GROUPBY]";		
	private static final String DELETE = "DELETE FROM StorageDrive WHERE IP = ? AND DriveName = ?";
	/**
	 * Only rows with State 0 are listed; other states are left out.
	 */
	private static final String LIST_ALL = "SELECT * FROM StorageDrive WHERE State = 0";
	/**
	 * Refreshes only the host and the usage and capacity figures; DriveGroupId, State, OS, Remark
	 * and StorageType keep their stored values.
	 */
	private static final String UPDATE = "UPDATE StorageDrive SET "
			+ "Host = ?, CPUUsage = ?, FreeMemory = ?, TotalMemory = ?, "
			+ "FreeSpace = ?, TotalSpace = ?, "
			+ "LastModified = GETDATE() WHERE IP = ? AND DriveName = ?";
	/**
	 * The twelve leading placeholders bind IP through Remark, LastModified takes the JDBC NOW()
	 * escape, and the thirteenth placeholder is StorageType.
	 */
	private static final String SAVE = "INSERT INTO StorageDrive (IP ,DriveName ,Host ,DriveGroupId ,State ,CPUUsage ,FreeMemory ,TotalMemory ,FreeSpace ,TotalSpace ,OS ,Remark ,LastModified ,StorageType)"
		+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,{fn NOW()},?)";
	/**
	 * heatBeanvalue is the number of seconds since LastModified minus HeartBeatInterval; a
	 * negative value means the drive reported within the interval.
	 */
	private static String select_StorageDrive = " SELECT IP, DriveName, Host, DriveGroupId, State, " +
			" CPUUsage, FreeMemory, TotalMemory, FreeSpace, TotalSpace, " +
			" OS, Remark, LastModified, StorageType, " +
			"(select (DATEDIFF(ss , StorageDrive.LastModified, getDate()) - HeartBeatInterval) from CriterionConfiguration )  as heatBeanvalue " +
			" FROM StorageDrive(nolock) "+CONDITION+" "+ GROUPBY +" ";

	/**
	 * Same columns as SAVE, but LastModified comes from GETDATE(); used by the batch insert, which
	 * takes DriveGroupId from its argument.
	 */
	private static final String insert_StorageDrive = "INSERT INTO StorageDrive " +
			"(IP, DriveName, Host, DriveGroupId, State," +
			"CPUUsage, FreeMemory, TotalMemory, FreeSpace, TotalSpace, " +
			"OS, Remark, LastModified, StorageType) " +
			"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,getDate(),?)";
	private static final String update_State = " UPDATE StorageDrive set State = ? where DriveGroupId = ? ";
	private static final String update_StorageType = " UPDATE StorageDrive set StorageType = ? where DriveGroupId = ? ";
	private static final String delete_DriveGroupId = " DELETE FROM StorageDrive WHERE DriveGroupId = ? ";
	/**
	 * Has no WHERE clause, so every CriterionConfiguration row gets the new interval.
	 */
	private static final String update_heatInterval = " UPDATE CriterionConfiguration set HeartBeatInterval = ? ";
	private static final String select_heatInterval = " SELECT HeartBeatInterval FROM CriterionConfiguration ";

	/**
	 * Inserting first means a new drive costs one statement. A duplicate key turns into an update
	 * of the usage columns only, and any other SQL error propagates unchanged.
	 */
	public static int saveOrUpdate(StorageDrive obj,  Connection conn) throws SQLException {
		try {
			return save(obj, conn);
		} catch (SQLException e) {
			if (DBUtils.isIntegrityConstraintViolated(e)) {				
				return update(obj, conn);
			} else
				throw e;
		}
	}
	
	public static int saveOrUpdate(StorageDrive obj) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return saveOrUpdate(obj, conn);
		} finally {
			DBUtils.close(conn);
		}
	}

	public static int save(StorageDrive obj) throws  SQLException
	{
		Connection conn = ConnectionUtil.getConnection();
		try {
			return save(obj, conn);
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Binding order must match the SAVE column list; StorageType is bound last because
	 * LastModified needs no parameter.
	 */
	public static int save(StorageDrive obj,  Connection conn) throws  SQLException
	{
		PreparedStatement stmt = conn.prepareStatement(SAVE);
		try{
			int i = 0;
			stmt.setString(++i, obj.getIP());
			stmt.setString(++i, obj.getDriveName());
			stmt.setString(++i, obj.getHost());
			stmt.setString(++i, obj.getDriveGroupId());
			stmt.setLong(++i, obj.getState());
			stmt.setDouble(++i, obj.getCpuUsage());
			stmt.setLong(++i, obj.getFreeMemory());
			stmt.setLong(++i, obj.getTotalMemory());
			stmt.setLong(++i, obj.getFreeSpace());
			stmt.setLong(++i, obj.getTotalSpace());
			stmt.setString(++i, obj.getOs());
			stmt.setString(++i, obj.getRemark());
			stmt.setLong(++i, obj.getStorageType());
			return stmt.executeUpdate();
		}finally{
			stmt.close();
		}
	}
	
	public static int update(StorageDrive sotrageDrive)
			throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return update(sotrageDrive, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * Returns the affected row count, which is 0 when no row matches the IP and DriveName.
	 */
	public static int update(StorageDrive sotrageDrive, Connection conn) 
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(UPDATE);

			int i = 0;
			stmt.setString(++i, sotrageDrive.getHost());
			stmt.setDouble(++i, sotrageDrive.getCpuUsage());
			stmt.setLong(++i, sotrageDrive.getFreeMemory());
			stmt.setLong(++i, sotrageDrive.getTotalMemory());
			stmt.setLong(++i, sotrageDrive.getFreeSpace());
			stmt.setLong(++i, sotrageDrive.getTotalSpace());
			stmt.setString(++i, sotrageDrive.getIP());
			stmt.setString(++i, sotrageDrive.getDriveName());
	

			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	
	public static void delete(StorageDrive sotrageDrive)
			throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			delete(sotrageDrive, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * Removes at most the row with this drive's IP and DriveName; the row count is discarded.
	 */
	public static void delete(StorageDrive sotrageDrive, Connection conn) 
			throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(DELETE);

			int i = 0;
			stmt.setString(++i, sotrageDrive.getIP());
			stmt.setString(++i, sotrageDrive.getDriveName());
			stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	public static List<StorageDrive> listAll() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return listAll(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	public static List<StorageDrive> listAll(Connection conn)
			throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StorageDrive> list = new ArrayList<StorageDrive>();
		try {
			stmt = conn.prepareStatement(LIST_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StorageDrive sotrageDrive = fetchStorageDrive(rs);
				list.add(sotrageDrive);
			}
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return list;
	}

	/**
	 * StorageType is read through getObject so a NULL column gives a null Integer rather than 0,
	 * and the SQL Timestamp is copied into a plain Date.
	 */
	private static StorageDrive fetchStorageDrive(ResultSet rs) throws SQLException {
		StorageDrive sotrageDrive = new StorageDrive(
				rs.getString("IP"), 
				rs.getString("DriveName"), 
				rs.getString("Host"), 
				rs.getString("DriveGroupId"), 
				rs.getInt("State"), 
			 	rs.getFloat("CpuUsage"), 
				rs.getLong("FreeMemory"), 
				rs.getLong("TotalMemory"), 
				rs.getLong("FreeSpace"), 
				rs.getLong("TotalSpace"),
				(Integer)rs.getObject("StorageType"), 
				rs.getString("OS"), 
				rs.getString("Remark"), 
				new Date(rs.getTimestamp("LastModified").getTime())
		);
		return sotrageDrive;
	}

	/**
	 * The condition placeholder, when present, must be bound before the two paging parameters that
	 * the paged SQL expects next, startRow and endRow in that order. Example: LastModified 30
	 * seconds ago with a 60 second interval gives heatBeanvalue -30, so the drive is flagged
	 * alive. SQL errors are wrapped in APIException with code 999.
	 */
	public static List<StorageDrive> selectStorageDrive(String driveGroupId, boolean orderByDriveGroupId, boolean desc ,int startRow, int endRow , Connection conn ) throws 
			APIException {
		String sql = "";
		// A null group id selects every drive; otherwise the WHERE clause adds one placeholder.
		if(driveGroupId == null){
			sql = select_StorageDrive.replace(CONDITION, "").replace(GROUPBY, "");
		}else{
			String condition = " WHERE DriveGroupId = ? ";
			sql = select_StorageDrive.replace(CONDITION, condition).replace(GROUPBY, "");
		}
		String orderBY = orderByDriveGroupId ? "DriveGroupId" : "LastModified";
		String sql_page = SQLUtil.dividSQLRows(sql, orderBY, desc);
	
		List<StorageDrive> list = new ArrayList<StorageDrive>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql_page);
			int i = 0;
			if(driveGroupId != null){
				ps.setString(++i, driveGroupId);
			}
			ps.setInt(++i, startRow);
			ps.setInt(++i, endRow);
			rs = ps.executeQuery();
			while (rs.next()) {
				StorageDrive storage = new StorageDrive(
						rs.getString("IP"), 
						rs.getString("DriveName"), 
						rs.getString("Host"), 
						rs.getString("DriveGroupId"), 
						rs.getInt("State"), 
                        rs.getDouble("CPUUsage"), 
                        rs.getLong("FreeMemory"), 
                        rs.getLong("TotalMemory"),
                        rs.getLong("freeSpace"), 
                        rs.getLong("TotalSpace"), 
                        (Integer)rs.getObject("StorageType"),
                        rs.getString("OS"), 
                        rs.getString("Remark"), 
                        rs.getTimestamp("LastModified"),
						rs.getInt("heatBeanvalue")<0
						);
				list.add(storage);
			}
		} catch (SQLException e) {
			throw new APIException(999,e);
		} finally {
			DBUtils.closeQuietly(ps, rs);
		}
		return list;
	}
			
	/**
	 * Reads only the first row; returns 0 when CriterionConfiguration is empty.
	 */
	public static int selectHeartBeatInterval ( Connection conn ) throws APIException{		
		int interval = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(select_heatInterval);
			rs = ps.executeQuery();
			if(rs.next()){
				interval = rs.getInt("HeartBeatInterval");
			}
		} catch (SQLException e) {
			throw new APIException(999,e);
		} finally {
			DBUtils.closeQuietly(ps, rs);
		}
		return interval;
	}
	
	/**
	 * Every element is stored under the given driveGroupId, whatever its own group id is. The rows
	 * go in one batch and one commit. Auto-commit is switched off here and is still off when the
	 * method returns.
	 */
	public static void insertStorageDrive( String driveGroupId, List<StorageDrive> sotrageDriveList, Connection conn ) throws SQLException{
		PreparedStatement stmt = null;
		try {
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(insert_StorageDrive);
			Iterator<StorageDrive> itr = sotrageDriveList.iterator();
			while(itr.hasNext()){
				StorageDrive sotrageDrive = itr.next();
				
				int i = 0;
				stmt.setString(++i, sotrageDrive.getIP());
				stmt.setString(++i, sotrageDrive.getDriveName());
				stmt.setString(++i, sotrageDrive.getHost());
				stmt.setString(++i, driveGroupId);
				stmt.setInt(++i, sotrageDrive.getState());
				stmt.setDouble(++i, sotrageDrive.getCpuUsage());
				// Memory and space values are bound as doubles here, while save binds them as
				// longs.
				stmt.setDouble(++i, sotrageDrive.getFreeMemory());
				stmt.setDouble(++i, sotrageDrive.getTotalMemory());
				stmt.setDouble(++i, sotrageDrive.getFreeSpace());
				stmt.setDouble(++i, sotrageDrive.getTotalSpace());
				stmt.setString(++i, sotrageDrive.getOs());
				stmt.setString(++i, sotrageDrive.getRemark());
				// setObject lets a null storage type through as SQL NULL.
				stmt.setObject(++i, sotrageDrive.getStorageType());
				stmt.addBatch();
			}
			stmt.executeBatch();
			conn.commit();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Sets the state of every drive in the group and returns how many rows changed.
	 */
	public static int updateSDState( String driveGroupId, int state ,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(update_State);
			int i = 0;
			stmt.setInt(++i, state);
			stmt.setString(++i, driveGroupId);
			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	public static int updateSDStorageType(String driveGroupId, int storageType , Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(update_StorageType);
			int i = 0;
			stmt.setObject(++i, Integer.valueOf(storageType));
			stmt.setString(++i, driveGroupId);
			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	public static int updateHeartBeatInterval( int interval , Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(update_heatInterval);
			int i = 0;
			stmt.setInt(++i, interval);
			return stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	public static void deleteDriveGroupId(String driveGroupId ,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(delete_DriveGroupId);
			int i = 0;
			stmt.setString(++i, driveGroupId);
			stmt.executeUpdate();			
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Each group's used space (TotalSpace minus FreeSpace) is divided by the group's drive count,
	 * and these per-group results are added up. Example: two drives with 100 used each form one
	 * group, so 200 / 2 = 100 is added. The division is integer division and truncates.
	 */
	public static long getTotalUsedSpace(Connection conn) throws SQLException {
		final String sql = "select sum(TotalSpace - FreeSpace) as totalusedSpace,count(DriveGroupId) as cc from [StorageDrive] with (nolock) group by DriveGroupId";
		long sum = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while(rs.next()){
				long add = rs.getLong("totalusedSpace");
				long count = rs.getLong("cc");
				// count(DriveGroupId) skips NULL values, so the group with a NULL DriveGroupId
				// reports 0; its raw sum is added undivided.
				if(count > 0)
					add /= count;
				sum += add;
			}
		}finally{
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}
		return sum;
	}
	
	public static long getTotalUsedSpace() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getTotalUsedSpace(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
}
