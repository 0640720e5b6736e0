/*
 * Queries ContentProviderAccount for the first Kind 2 account and for whether an account exists
 * with a given Kind. Each query has one form that opens its own connection through ConnectionUtil
 * and closes it, and one that runs on the caller's connection and leaves it open. SQL errors are
 * rethrown as new SQLExceptions with a prefixed message.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ContentProviderAccountDAO {
	/**
	 * Created on the first getInstance call.
	 */
	private static ContentProviderAccountDAO _instance;
	
	private static final String GET_ACCOUNT =
        "SELECT Account FROM ContentProviderAccount (nolock) WHERE Kind = 2 ORDER BY Account";
	private static final String GET_ACCOUNT_TYPE =
	    "SELECT Account FROM ContentProviderAccount (nolock) WHERE Account=? AND Kind = ? ";
	
	private ContentProviderAccountDAO(){}
	
	public static ContentProviderAccountDAO getInstance(){
		if(_instance == null)
			_instance = new ContentProviderAccountDAO();
		return _instance;
	}
	
	/**
	 * The inner method's error arrives already prefixed. Wrapping it again here yields messages
	 * such as "Connection fail:get Account fail:...".
	 */
	public Long getProviderAccount() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getProviderAccount(conn);
		} catch (SQLException e) {
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally{
			DBUtils.close(conn);
		}
	}
	
	public Long getProviderAccount(Connection conn) throws SQLException {
		// Stays -1 when no Kind 2 row exists.
		Long account = -1L;
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_ACCOUNT);
			rset = stmt.executeQuery();
			// Only the first row is read, which ORDER BY Account makes the smallest account.
			if (rset.next()) {
			    account = rset.getLong("Account");
			}
		} catch(SQLException e){
			throw new SQLException("get Account fail:"+e.getMessage());
		} finally{
			DBUtils.close(stmt, rset);
		}
		return account;
	}
	
	/**
	 * Opens and closes its own connection around the overload below.
	 */
	public boolean existProviderAccountInfo(Long account, int kind) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return existProviderAccountInfo(conn, account, kind);
		} catch (SQLException e) {
			throw new SQLException("Connection fail:"+e.getMessage());
		} finally{
			DBUtils.close(conn);
		}
	}
	
	/**
	 * The caller's connection is not closed here. Only the statement and result set are.
	 */
	public boolean existProviderAccountInfo(Connection conn, Long account, int kind) throws SQLException {
		PreparedStatement stmt = null;
    	ResultSet rset = null;
    	
		try {
			stmt = conn.prepareStatement(GET_ACCOUNT_TYPE);
			int i = 0;
			// account is unboxed here, so a null account throws NullPointerException.
			stmt.setLong(++i, account);
			stmt.setInt(++i, kind);
			rset = stmt.executeQuery();
			// Any matching row counts as existing. Zero rows gives false.
			if (!rset.next()) return false;
        } catch(SQLException e){
        	throw new SQLException("get Account fail:"+e.getMessage());
        } finally{
        	DBUtils.close(stmt, rset);
        }
		return true;
	}
}
