/*
 * Reads and edits ContentProviderAccount rows and keeps three static caches: Kind 1 accounts as a
 * map to 1, Kind 5 accounts as the bulletin list, and Kind 6 accounts as the intranet list. Each
 * loader (getAccount, getBulletinAccount, getIntranetAccount) builds a new collection and swaps it
 * in only after every row is read, so a failed query keeps the previous cache. The accessors
 * return the cache, or when it is empty, query directly without storing the result and return
 * whatever was read on SQL error. Insert, delete, update and select run on the caller's connection
 * and leave it open.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmevia.dao.omnistore.modal.ContentProviderData;

import org.apache.log4j.Logger;

public class ContentProviderDAO {
	
	private static Logger logger = Logger.getLogger(ContentProviderDAO.class);
	
	private static ContentProviderDAO _constant = new ContentProviderDAO();
	/**
	 * Maps each Kind 1 account to 1. It is replaced whole by getAccount, not updated in place.
	 */
	private static Map<Long, Integer> constant = new HashMap<Long, Integer>();
	/**
	 * Kind 5 accounts, replaced whole by getBulletinAccount.
	 */
	private static List<Long> bulletin = new ArrayList<Long>();
	/**
	 * Kind 6 accounts, replaced whole by getIntranetAccount.
	 */
	private static List<Long> intranetAccounts = new ArrayList<>();
	
	private static final String GET_KIND_BY_ACCOUNT =
        " SELECT kind FROM ContentProviderAccount WHERE Account = ? ";
	private static final String GET_ACCOUNT =
        " SELECT * FROM ContentProviderAccount WHERE Kind = 1 ORDER BY Account ";
	private static final String GET_BULLETIN_ACCOUNT =
	        "SELECT * FROM ContentProviderAccount WHERE Kind = 5";
	private static final String GET_INTRANET_ACCOUNT =
	        "SELECT * FROM ContentProviderAccount WHERE Kind = 6";
	private static final String INSERT_ContentProvider =
			" INSERT INTO ContentProviderAccount(Account, Kind, Remark) VALUES(?, ?, ?)";
	private static final String SELECT_BY_ACCOUNT =
			" SELECT kind, remark FROM ContentProviderAccount WHERE Account = ? ";
	private static final String DELETE_ContentProvider =
		    " DELETE FROM ContentProviderAccount WHERE Account = ? ";
	private static final String UPDATE_ContentProvider =
			" UPDATE ContentProviderAccount SET Remark=? WHERE Account = ? ";
	/**
	 * Because of the LEFT JOIN, an account with no AccountInfo row still yields a row, with a null
	 * userId.
	 */
	private static final String SELECT_ACCOUNT_BY_KIND =
			" SELECT B.userId FROM ContentProviderAccount(NOLOCK) A LEFT JOIN AccountInfo (NOLOCK) B ON(A.account = B.account)  WHERE Kind = ? ORDER BY A.Account ";
	
	public static ContentProviderDAO getInstance() {
		return _constant;
	}
	
	public void getAccount() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			getAccount(conn);
		} catch(SQLException e){
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally{
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Only the statement and result set are closed. The caller owns the connection.
	 */
	public void getAccount(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_ACCOUNT);
			Map<Long, Integer> tmpSet = new HashMap<Long, Integer>();
			rset = stmt.executeQuery();
			while(rset.next()){
				// The query already filters on Kind = 1, so this test repeats that filter.
				if(rset.getInt("Kind") == 1) 
					tmpSet.put(rset.getLong("Account"), 1);
			}
			// Swapped in only after the loop, so an exception partway through leaves the old map
			// in place.
			constant = tmpSet;
		} catch(SQLException e){
			throw new SQLException("get Account fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Opens its own connection and closes it in finally even when a result is returned.
	 */
	public static int getKindByAccount(long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			logger.trace("getKindByAccount conn open!");
			return getKindByAccount(conn, account);
		} catch(SQLException e){
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally{
			DBUtils.close(conn);
			logger.trace("getKindByAccount conn close!");
		}
	}
	
	public static int getKindByAccount(Connection conn, long account) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_KIND_BY_ACCOUNT);
			stmt.setLong(1, account);
			rset = stmt.executeQuery();
			// Returns the first row's kind. An account with no row gives -1, which callers can
			// tell apart from any stored kind.
			if (rset.next()) 
				return rset.getInt("kind");
			else
				return -1;
		} catch(SQLException e){
			throw new SQLException("getKindByAccount fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}
	}
	
	public Map<Long, Integer> getConstant(){
		// An empty cache is filled by neither branch. Each call queries again until getAccount
		// succeeds, and a table with no Kind 1 rows keeps it empty.
		if (constant.isEmpty())
			return dbGetAccount();
		else
			return constant;
	}
	
	public static int insertContentProvider(long account, int kind, String remark, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		// Returns executeUpdate's row count. Exceptions propagate unwrapped, and only the
		// statement is closed.
		int status = 0;
		try {
			stmt = conn.prepareStatement(INSERT_ContentProvider);
			
			int i = 0;
			stmt.setLong(++i, account);
			// kind is widened to long for binding.
			stmt.setLong(++i, kind);
			stmt.setString(++i, remark);
			status = stmt.executeUpdate();

		} finally {
			DBUtils.closeQuietly(stmt);
		}
		return status;
	}
	
	/**
	 * Deletes every row of the account, whatever its Kind, as updateContentProvider updates them.
	 */
	public static int deleteContentProvider(Long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		int status = 0;
		try {
			int i = 0;
			stmt = conn.prepareStatement(DELETE_ContentProvider);
			stmt.setLong(++i, account);
			// Returns the number of rows removed, which is 0 for an unknown account.
			status = stmt.executeUpdate();
		} finally{
			DBUtils.closeQuietly(stmt);
		}
		return status;
	}
	
	public static void updateContentProvider(Long account, String remark, Connection conn) throws SQLException, APIException {
		PreparedStatement stmt = null;
		try {
			int i = 0;
			// Auto-commit is turned off on the caller's connection and is not switched back here.
			conn.setAutoCommit(false);
			
			stmt = conn.prepareStatement(UPDATE_ContentProvider);
			stmt.setString(++i, remark);
			stmt.setLong(++i, account);
			// The batch holds a single statement, and it is committed on its own.
			stmt.addBatch();
			stmt.executeBatch();
			
			conn.commit();
		} catch(SQLException e) {
			// The rollback runs before the SQLException is rethrown unchanged.
			conn.rollback();
			throw e;
		} catch(Exception ex) {
			conn.rollback();
			// Any other failure is rolled back and wrapped as APIException with code 999.
			throw new APIException(999, ex);
		} finally {			
			DBUtils.closeQuietly(stmt);
		}
	}
	
	public static ContentProviderData selectByAccount(long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(SELECT_BY_ACCOUNT);
			stmt.setLong(1, account);
			rset = stmt.executeQuery();
			// Only the first row is used. Returns null when the account has no row.
			if (rset.next()) {
				ContentProviderData data = new ContentProviderData(account, rset.getInt("kind"), rset.getString("remark"));
				return data;
			}
			else return null;
		} catch(SQLException e){
			throw new SQLException("getKindByAccount fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Opens and closes its own connection around the loader below.
	 */
	public void getBulletinAccount() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			getBulletinAccount(conn);
		} catch (SQLException e) {
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally{
			DBUtils.close(conn);
		}
	}
	
	public void getBulletinAccount(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_BULLETIN_ACCOUNT);
			List<Long> tmp = new ArrayList<Long>();
			rset = stmt.executeQuery();
			while(rset.next()){
				tmp.add(rset.getLong("Account"));
			}
			// Replaced only after all rows are read. A failure keeps the old list.
			bulletin = tmp;
		} catch(SQLException e){
			throw new SQLException("get Account fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}
	}
	
	public List<Long> getBulletin(){
		// When empty, each call queries the database and does not store the result.
		if (bulletin.isEmpty())
			return dbGetBulletinAccount();
		else
			return bulletin;
	}
	
	private List<Long> dbGetBulletinAccount(){
		Connection conn = null;
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	List<Long> tmp = new ArrayList<Long>();
    	
		try {
			conn = ConnectionUtil.getConnection();
			stmt = conn.prepareStatement(GET_BULLETIN_ACCOUNT);
			rset = stmt.executeQuery();
			while(rset.next()){
				tmp.add(rset.getLong("Account"));
			}
			return tmp;
		} catch(SQLException e){
			// The SQLException is swallowed, and the rows read so far, possibly none, are
			// returned.
			return tmp;
		} finally{
			DBUtils.closeQuietly(conn, stmt, rset);
		}
		
	}
	private Map<Long, Integer> dbGetAccount() {
		Connection conn = null;
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	Map<Long, Integer> tmpSet = new HashMap<Long, Integer>();
    	
		try {
			conn = ConnectionUtil.getConnection();
			stmt = conn.prepareStatement(GET_ACCOUNT);
			rset = stmt.executeQuery();
			while(rset.next()){
				if(rset.getInt("Kind") == 1) 
					tmpSet.put(rset.getLong("Account"), 1);
			}
			
			return tmpSet;
		} catch(SQLException e){
			// The error is swallowed like in dbGetBulletinAccount, and the partial map is returned
			// instead.
			return tmpSet;
		} finally{
			DBUtils.closeQuietly(conn, stmt, rset);
		}
	}
	
	/**
	 * Returns userId per account of the given kind, ordered by account. Null entries appear for
	 * accounts without AccountInfo.
	 */
	public List<String> listAccount(int kind){
		Connection conn = null;
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	List<String> data = new ArrayList<String>();
    	
		try {
			conn = ConnectionUtil.getConnection();
			stmt = conn.prepareStatement(SELECT_ACCOUNT_BY_KIND);
			// The int kind is bound with setLong.
			stmt.setLong(1, kind);
			rset = stmt.executeQuery();
			while (rset.next()){
				data.add(rset.getString("userId"));
			}
			return data;
		} catch(SQLException e){
			// On SQL error, the userIds collected so far are returned rather than an exception.
			return data;
		} finally {
			DBUtils.closeQuietly(conn, stmt, rset);
		}
	}

	/**
	 * Opens and closes its own connection around the loader below.
	 */
	public void getIntranetAccount() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			getIntranetAccount(conn);
		} catch (SQLException e) {
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally {
			DBUtils.close(conn);
		}
	}

	public void getIntranetAccount(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_INTRANET_ACCOUNT);
			List<Long> tmp = new ArrayList<>();
			rset = stmt.executeQuery();
			while(rset.next()){
				tmp.add(rset.getLong("Account"));
			}
			// Swapped in after the full read, so a failed query keeps the previous list.
			intranetAccounts = tmp;
		} catch(SQLException e){
			throw new SQLException("get Account fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}

	}

	public List<Long> getIntranetAccounts(){
		// An empty cache triggers a direct query on every call. The result is not cached.
		if (intranetAccounts.isEmpty())
			return dbGetIntranetAccount();
		else
			return intranetAccounts;
	}

	private List<Long> dbGetIntranetAccount(){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<Long> tmp = new ArrayList<>();

		try {
			conn = ConnectionUtil.getConnection();
			stmt = conn.prepareStatement(GET_INTRANET_ACCOUNT);
			rset = stmt.executeQuery();
			while(rset.next()){
				tmp.add(rset.getLong("Account"));
			}
			return tmp;
		} catch(SQLException e){
			// The SQLException is swallowed, and the rows read before it are returned.
			return tmp;
		} finally{
			DBUtils.closeQuietly(conn, stmt, rset);
		}

	}

}
