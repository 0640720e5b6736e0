/*
 * Reads and writes rows of the DataAccess2FsEntry table, which links a file or folder entry of an
 * account to its share settings: a lower-cased password, an optional expiry, a group-aware flag, a
 * folder quota and client settings. Almost every operation comes as a pair of overloads. One gets
 * a connection from ConnectionUtil and closes it in finally. The other takes the caller's
 * connection and closes only its own statements and result sets, so several calls can share one
 * connection, as forceSharecode does. Files and folders are chosen by an isFolder flag (0 for
 * files, nonzero for folders) or by a kind code, and variable-length id lists become IN or NOT IN
 * lists of placeholders bound in list order after the fixed parameters.
 */
package net.obmevia.dao.omnistore;

import com.brireria.tools.ToolsHelper;
import com.zallenor.api.filerelay.ListACLsEntry;
import com.zallenor.dao.omnistore.model.DataAccess2FsEntryModel;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.obmevia.dao.omnistore.modal.DataAccessData;
import net.obmevia.dao.omnistore.modal.ShareEntryModal;
import net.obmevia.dao.omnistore.modal.ShareStatisticsInfoModel;
import net.obmevia.dao.omnistore.modal.UserAccessShareFolderData;

import org.apache.log4j.Logger;

public class DataAccess2FsEntryDAO{
	private static Logger logger = Logger.getLogger(DataAccess2FsEntryDAO.class);
	/**
	 * Only the IsFolder filter is fixed here; checkDataExisted appends the EntryId IN list built
	 * by makeInSQL, so the first placeholder is always the folder flag.
	 */
	private static String CHECKDATAEXISTED=
		"SELECT * FROM DataAccess2FsEntry (nolock) WHERE IsFolder=? ";
	/**
	 * CreatedTime comes from the database clock through GetDate(), so only the flag, entry id and
	 * account are bound.
	 */
	private static String INSERTENTRYID=
		"INSERT INTO DataAccess2FsEntry (IsFolder,EntryId,CreatedTime,Account) VALUES (?,?,GetDate(),?)";
	/**
	 * There is no account condition, so this removes the entry's rows for every account that has
	 * it.
	 */
	private static String DELETEENTRYID=
		"DELETE FROM DataAccess2FsEntry WHERE IsFolder=? AND EntryId=?";
	/**
	 * Lists one account's group-aware folder shares; the LEFT JOIN keeps a share even when
	 * UserFolderTable has no matching folder, and RawFolderName is then null. getAccountDataAccess
	 * wraps it for paging.
	 */
	private static final String SELECT_DataAcess2FsEntry = 
		"SELECT a.EntryId, a.CreatedTime, a.Account, A.ExpiredTime, a.FolderQuota, a.ClientSet, a.NonMemberPrivilege, a.Bulletin, a.IsFolder, b.RawFolderName " +
		"FROM DataAccess2FsEntry as a (nolock) " +
		"LEFT JOIN UserFolderTable as b (nolock) on a.[Account] = b.[Account] and a.[EntryId] = b.[folderId] " +
		"WHERE a.Account = ? AND a.isfolder = 1 and a.IsGroupAware = 1 ";
	/**
	 * Uses the same joins and filters as SELECT_DataAcess2FsEntry, so the total matches the rows
	 * the paged query can return.
	 */
	private static final String SELECT_TotalDataAcess2FsEntry = 
			"SELECT count(a.EntryId) as total " +
			" FROM DataAccess2FsEntry as a (nolock) " +
			" LEFT JOIN UserFolderTable as b (nolock) on a.[Account] = b.[Account] and a.[EntryId] = b.[folderId] " +
			" WHERE a.Account = ? AND a.isfolder = 1 and a.IsGroupAware = 1 ";
	/**
	 * Same columns as the per-account query but across all accounts, with the owner's userid from
	 * ACCOUNTINFo in place of the folder name.
	 */
	private static final String SELECT_AllShareDataAcess2FsEntry = 
			"SELECT a.EntryId, a.CreatedTime, a.Account, a.ExpiredTime, a.FolderQuota, a.ClientSet, a.NonMemberPrivilege, a.Bulletin, a.IsFolder, b.userid " +
			" FROM DataAccess2FsEntry as a (nolock) " +
			" Left JOIN ACCOUNTINFo as b (nolock) on a.[Account] = b.[Account] " +
			" where a.IsGroupAware = 1 ";
	/**
	 * Total for SELECT_AllShareDataAcess2FsEntry, with the identical join and filter.
	 */
	private static final String SELECT_TotalAllShareDataAcess2FsEntry = 
			"SELECT count(a.EntryId) as total " +
			" FROM DataAccess2FsEntry as a (nolock) " +
			" LEFT JOIN ACCOUNTINFo as b (nolock) on a.[Account] = b.[Account] " +
			" WHERE a.IsGroupAware = 1 ";
	/**
	 * The RIGHT JOIN keeps every DataAccess2FsEntry row even without a folder row, and a subquery
	 * fetches the owner's UserId for each row; selectUserAccessShareFolder appends the EntryId IN
	 * list as the WHERE clause.
	 */
	private static final String SELECT_SHAREFOLDER_BY_ACCOUNT_WITH_KIND = 
		" SELECT B.EntryId, ExpiredTime, FolderQuota, rawfoldername, treesize, " +
		" (SELECT UserId FROM AccountInfo (NOLOCK) A1 WHERE A.Account = A1.Account) as ownerUserId " +
		" FROM userFolderTable (NOLOCK) A RIGHT JOIN DataAccess2FsEntry (NOLOCK) B ON (A.Account = B.Account AND A.FolderId = B.EntryId) ";
	/**
	 * The WHERE conditions on A drop the rows the RIGHT JOIN would keep without a
	 * ContentProviderAccount match, so only entries of an account registered with the given kind
	 * are counted.
	 */
	private static final String SELECT_COUNT_SHAREFOLDER_BY_ACCOUNT_WITH_KIND = 
		" SELECT Count(B.EntryId) as total  " +
		" FROM ContentProviderAccount A RIGHT JOIN DataAccess2FsEntry B ON (A.Account = B.Account)  " +
		" WHERE A.Account = ? and A.kind = ? ";
	/**
	 * Closes the connection in finally, whether the query returns or throws.
	 */
	public static ArrayList<String> checkDataExisted(int isFolder, String[] entryId) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
			logger.trace("share code checkDataExisted conn open!");
			return checkDataExisted(isFolder,entryId,conn);
		}finally{
			DBUtils.close(conn);
			logger.trace("share code checkDataExisted conn close!");
		}
	}
	/**
	 * Returns the ids from entryId that have a row with the given folder flag, in database order.
	 * There is no account filter, so an id held by several accounts appears once per row. Example:
	 * isFolder 1 with {"7","9"} runs "... WHERE IsFolder=? AND EntryId IN (?,?)" with 1, "7" and
	 * "9" bound as parameters 1 to 3.
	 */
	public static ArrayList<String> checkDataExisted(int isFolder, String[] entryId,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			int i = 0;
			String allEntryId = null;
			allEntryId = makeInSQL(entryId.length);
			stmt = conn.prepareStatement(CHECKDATAEXISTED+allEntryId);
			// The pre-increment keeps parameter numbers in step with the placeholders: the flag
			// takes 1 and the ids follow from 2.
			stmt.setInt(++i, isFolder);
			for(String s : entryId){
				stmt.setString(++i, s);
			}
			rset = stmt.executeQuery();
			ArrayList<String> retEntryId = new ArrayList<String>();
			while(rset.next()){
				retEntryId.add(rset.getString("EntryId"));
			}
			return retEntryId;
		}finally{
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Selects an account's folders that are not deleted and are registered as shared folders.
	 * Constant 0 columns for LastChangeTime, IsInfected and Size give it the same shape as the
	 * file query, so one row mapper reads both.
	 */
	private static String GETSHAREENTRYFORFOLDER = 
		"select uft.folderid as id,uft.treesize as treesize,uft.rootfolderid as rootfolderid,"+
		"uft.parent,uft.RawFolderName as rawname,uft.IsBackupFolder as isbackup,uft.Attribute,"+
		"uft.IsOrigDeleted,uft.IsDeleted,uft.Time,mrk.Marks,0 as LastChangeTime,0 as IsInfected,0 as Size "+
		"FROM userfoldertable uft WITH (NOLOCK) "+
		"LEFT OUTER JOIN FsEntryMark mrk WITH (NOLOCK) ON mrk.IsFolder = 1 AND mrk.EntryId = uft.FolderId AND mrk.Account = uft.Account "+
		"where uft.account=? and uft.isdeleted=0 and uft.folderid in (select entryid from DataAccess2FsEntry where account=? and IsFolder = 1) ";
	/**
	 * File counterpart of GETSHAREENTRYFORFOLDER with the same column aliases; Marks come only
	 * from FsEntryMark rows flagged as files.
	 */
	private static String GETSHAREENTRYFORFILE = 
		"select uft.fileid as id,uft.parent,uft.rootfolderid as rootfolderid,uft.RawFileName as rawname,"+
		"uft.IsBackupFile as isbackup,uft.Attribute,uft.IsOrigDeleted,uft.Time,uft.LastChangeTime,mrk.Marks,"+
		"uft.IsInfected as IsInfected,uft.FileSize as Size "+
		"FROM userfiletable uft WITH (NOLOCK) "+
		"LEFT OUTER JOIN FsEntryMark mrk WITH (NOLOCK) ON mrk.IsFolder = 0 AND mrk.EntryId = uft.FileId AND mrk.Account = uft.Account "+
		"where uft.account=? and uft.isdeleted=0 and uft.fileid in (select entryid from DataAccess2FsEntry where account=? and IsFolder = 0) ";
	public static Map<String,ShareEntryModal> getShareEntry(int kind, ArrayList<String> folderlist,long account) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
			return getShareEntry(kind,folderlist,account,conn);
		}finally{
			DBUtils.close(conn);
		}	
	}
	/**
	 * kind 1 reads shared folders and kind 2 shared files, and the result maps each entry id as
	 * text to its model. Entries whose rootfolderid is listed in folderlist are excluded through
	 * the NOT IN clause from makeInSQL1.
	 */
	public static Map<String,ShareEntryModal> getShareEntry(int kind, ArrayList<String> folderlist,long account,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			int i = 0;
			String SQLstr = null;
			Map<String,ShareEntryModal> retEntryContent = new HashMap<String,ShareEntryModal>();
			if(kind == 1){ 
				SQLstr = GETSHAREENTRYFORFOLDER;
				
			}else if(kind == 2){
				SQLstr = GETSHAREENTRYFORFILE;
			}
			// A null or empty list adds no NOT IN clause, and the binding loop below then binds
			// nothing extra.
			if(null != folderlist && folderlist.size() > 0){
				String allRootfolderid = makeInSQL1(folderlist.size());
				SQLstr = SQLstr + allRootfolderid;
			}
			stmt = conn.prepareStatement(SQLstr);
			// The account is bound twice, once for the outer table and once for the subquery on
			// DataAccess2FsEntry.
			stmt.setLong(++i, account);
			stmt.setLong(++i, account);
			if(null != folderlist){
				for(String s : folderlist){
					stmt.setString(++i, s);
				}
			}
			rset = stmt.executeQuery();
			// SimpleDateFormat is not thread-safe, so a new one per call keeps it local to this
			// query.
			SimpleDateFormat Date_In = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while(rset.next()){
				ShareEntryModal sem = new ShareEntryModal();
				sem.setAttribute(rset.getString("attribute"));
				sem.setCreatedtime(Date_In.format(rset.getTimestamp("time")));
				sem.setLastchangetime(rset.getString("LastChangeTime"));
				sem.setIsInfected(rset.getBoolean("IsInfected"));
				// Every entry returned here is marked public, whatever its row holds.
				sem.setIsPublic(true);
				sem.setSize(rset.getLong("Size"));
				sem.setId(rset.getLong("id"));
				sem.setIsBackup(rset.getBoolean("isbackup"));
				sem.setIsOrigDeleted(rset.getBoolean("isorigdeleted"));
				sem.setMarks(rset.getString("marks"));
				sem.setParent(rset.getLong("parent"));
				sem.setRawname(rset.getString("rawname"));
				// The map key is the id read as text, so a repeated id keeps only its last row.
				retEntryContent.put(rset.getString("id"), sem);
			}
			return retEntryContent;
		}finally{
			DBUtils.close(stmt, rset);
		}
	}

	/**
	 * Any SQLException, from the connection or from the insert, is rethrown with a "Connection
	 * fail:" prefix on its message.
	 */
	public static boolean insertEntryId(int isFolder, ArrayList<String> entryId,long accountId) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
			logger.trace("share code insertEntryId conn open!");
			return insertEntryId(conn,isFolder,entryId,accountId);
		}catch(SQLException e){
			throw new SQLException("Connection fail:"+e.getMessage());
		}finally{
			DBUtils.close(conn);
			logger.trace("share code insertEntryId conn close!");
		}
	}
	/**
	 * Inserts all ids in one batch and one transaction. It returns true only when every statement
	 * reports a nonzero count; otherwise it rolls back and returns false. Each id must parse as a
	 * long. Auto-commit is turned back on in finally, so the connection is returned to auto-commit
	 * mode.
	 */
	public static boolean insertEntryId(Connection conn,int isFolder, ArrayList<String> entryId,long accountId) throws SQLException{
		PreparedStatement stmt = null;
		try{
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(INSERTENTRYID);
			for(String m : entryId){
				stmt.setInt(1, isFolder);
				stmt.setLong(2, Long.parseLong(m));
				stmt.setLong(3, accountId);
				stmt.addBatch();
			}
			int[] excute = stmt.executeBatch();
			// A count of 0 means a row was not inserted; any other value, including the driver's
			// SUCCESS_NO_INFO (-2), counts as success.
			for(int m : excute){
				if(m == 0){
					conn.rollback();
					return false;
				}
			}
			conn.commit();
			return true;
		}catch (SQLException e) {
				// Rolls back before rethrowing, so no part of the batch is kept; the database
				// error code goes in front of the message.
				conn.rollback();
				throw new SQLException(e.getErrorCode()+"insert ENTRYID from DataAccess2FsEntry fail:"+e.getMessage());

		} 
		finally {
			conn.setAutoCommit(true);
			DBUtils.close(stmt);
		}
	}
	public static int deleteEntryId(int isFolder, long entryId) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
			logger.trace("share code deleteEntryId conn open!");	
			return deleteEntryId(conn,isFolder,entryId);
		}catch(SQLException e){
			throw new SQLException("Connection fail:"+e.getMessage());
		}finally{
			DBUtils.close(conn);
			logger.trace("share code deleteEntryId conn close!");
		}
	}
	/**
	 * Returns the number of rows removed, or 0 when none matched; the statement runs in the
	 * connection's current commit mode.
	 */
	public static int deleteEntryId(Connection conn,int isFolder, long entryId) throws SQLException{
		PreparedStatement stmt = null;
		try{
			stmt = conn.prepareStatement(DELETEENTRYID);
			int i = 0;
			stmt.setInt(++i, isFolder);
			stmt.setLong(++i, entryId);
			return stmt.executeUpdate();
		}catch (SQLException e) {
				throw new SQLException("insert ENTRYID from DataAccess2FsEntry fail:"+e.getMessage());

		} 
		finally {
			DBUtils.close(stmt);
		}
	}
	/**
	 * A connection failure is logged and rethrown unchanged; query failures are logged by the
	 * overload.
	 */
	public static Hashtable<String, String> getSharecode(long accountId,long entryId, int isfolder) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (getComments) : " + e.getMessage());
			throw e;
		}
		try {
			return getSharecode(accountId, entryId, isfolder,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	/**
	 * Returns null when no row matches the entry, flag and account. Otherwise it returns a table
	 * that holds "passwd" only when the stored password is not null, so an empty table means a
	 * share without a password. isfolder is turned into a boolean because the IsFolder parameter
	 * is bound with setBoolean.
	 */
	public static Hashtable<String, String> getSharecode(long accountId,long entryId, int isfolder,Connection conn) throws SQLException {
		Hashtable<String, String> tbl = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean isfoldertrue;
		if(isfolder == 0){
			isfoldertrue = false;
		}else{
			isfoldertrue = true;
		}
		try {
			stmt = conn.prepareStatement("SELECT passwd FROM DataAccess2FsEntry WHERE EntryId = ? AND IsFolder = ? and account=?");
			stmt.setLong(1, entryId);
			stmt.setBoolean(2, isfoldertrue);
			stmt.setLong(3, accountId);
			rset = stmt.executeQuery();
			if (rset == null || !rset.next())
				return null;
			tbl = new Hashtable<String, String>();
			// Hashtable rejects null values, hence the check before put.
			if (rset.getString(1) != null) {
				tbl.put("passwd", rset.getString(1));
			}
			return tbl;
		} catch (SQLException e) {
			logger.warn("getSharecode Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	public static String getExpiredTime(long accountId,int isfolder,long entryid) throws SQLException{
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			throw e;
		}
		try {
			return getExpiredTime(accountId, isfolder,entryid,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	/**
	 * Returns the first matching row's expiredtime as text in the driver's rendering. It returns
	 * null when no row matches, and a row without an expiry also reads as null.
	 */
	public static String getExpiredTime(long accountId,int isfolder,long entryid,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = conn.prepareStatement("SELECT expiredtime FROM DataAccess2FsEntry WHERE IsFolder = ? AND EntryId = ? AND account=?");
			stmt.setInt(1, isfolder);
			stmt.setLong(2, entryid);
			stmt.setLong(3, accountId);
			rset = stmt.executeQuery();
			if (rset == null || !rset.next()){
				return null;
			}
			return rset.getString("expiredtime");
		} catch (SQLException e) {
			logger.warn("getSharecode Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	public static Hashtable<String, String> getSharecodeByEntryId(long entryId, int isfolder) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (getComments) : " + e.getMessage());
			throw e;
		}
		try {
			return getSharecodeByEntryId(entryId,isfolder,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Like getSharecode but without the account filter, so it reads the first row any account has
	 * for that entry and flag.
	 */
	public static Hashtable<String, String> getSharecodeByEntryId(long entryId, int isfolder,Connection conn) throws SQLException {
		Hashtable<String, String> tbl = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean isfoldertrue;
		if(isfolder == 0){
			isfoldertrue = false;
		}else{
			isfoldertrue = true;
		}
		try {
			stmt = conn.prepareStatement("SELECT passwd FROM DataAccess2FsEntry WHERE EntryId = ? AND IsFolder = ? ");
			stmt.setLong(1, entryId);
			stmt.setBoolean(2, isfoldertrue);
			rset = stmt.executeQuery();
			if (rset == null || !rset.next())
				return null;
			tbl = new Hashtable<String, String>();
			if (rset.getString(1) != null) {
				tbl.put("passwd", rset.getString(1));
			}
			return tbl;
		} catch (SQLException e) {
			logger.warn("getSharecode Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}

	public static void setSharecode(long accountId,int isfolder, long entryid, String parent, String pwd,int validityDuration) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (setSharecode) : " + e.getMessage());
			throw e;
		}
		try {
			setSharecode(accountId,isfolder,entryid,pwd,validityDuration,conn);
		} finally {
			DBUtils.close(conn);
		}
	}	
	/**
	 * Inserts a new share row without checking for an existing one; forceSharecode does that check
	 * first. With validityDuration above 0, DATEADD sets the expiry to the database's current time
	 * plus that many hours, so 24 gives one day from insertion. A value of 0 or less leaves
	 * ExpiredTime out.
	 */
	public static void setSharecode(long accountId,int isfolder, long entryid, String pwd,int validityDuration,Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean isfoldertrue;
		if(isfolder==0){
			isfoldertrue = false;
		}else{
			isfoldertrue = true;
	    } 
		try {
			if (validityDuration > 0) {
				stmt = conn.prepareStatement("INSERT INTO DataAccess2FsEntry (isfolder, entryid,CreatedTime,passwd,account,expiredTime) VALUES (?, ?,GetDate(), ?,?,DATEADD(HOUR,?,getDate()))");
			} else {
				stmt = conn.prepareStatement("INSERT INTO DataAccess2FsEntry (isfolder, entryid,CreatedTime,passwd,account) VALUES (?, ?,GetDate(), ?,?)");
			}
			stmt.setBoolean(1, isfoldertrue);
			stmt.setLong(2, entryid);
			// Non-empty passwords are stored lower-cased, which fits the case-insensitive check in
			// comparePasswd; null or empty is stored as given.
			if(null != pwd && pwd.length() > 0){
				stmt.setString(3, pwd.toLowerCase());

			}else{
				stmt.setString(3, pwd);

			}
			stmt.setLong(4, accountId);
			// Parameter 5 exists only in the expiring statement, so it is bound only under the
			// same condition.
			if (validityDuration > 0) {
				stmt.setInt(5, validityDuration);

			}
			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.warn("setSharecode Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	
	public static void setPasswd(int isfolder, long entryid, String pwd) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (setPasswd) : " + e.getMessage());
			throw e;
		}
		try {
			setPasswd(isfolder,entryid,pwd,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Updates the password on every row with this entry id and folder flag, for any account, with
	 * the same lower-casing rule as setSharecode.
	 */
	public static void setPasswd(int isfolder, long entryid, String pwd,Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		boolean isfoldertrue;
		if(0==isfolder){
			isfoldertrue = false;
		}else{
			isfoldertrue = true;
		} 
		try {
			stmt = conn.prepareStatement("UPDATE DataAccess2FsEntry SET passwd = ? WHERE EntryId = ? AND IsFolder = ? ");
			if(null != pwd && pwd.length() > 0){
				stmt.setString(1, pwd.toLowerCase());

			}else{
				stmt.setString(1, pwd);

			}
			stmt.setLong(2, entryid);
			stmt.setBoolean(3, isfoldertrue);
			stmt.executeUpdate();
		} catch (SQLException e) {
			logger.warn("setPasswd Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Uses one connection for both the lookup and the write. When getSharecode finds no row for
	 * this account, it inserts one through setSharecode; otherwise it changes the password through
	 * setPasswd. It returns 1 when a non-empty password is now in place and 0 when pwd was null or
	 * empty. validityDuration only takes effect when a new row is inserted.
	 */
	public static int forceSharecode(long accountId,long entryId, int isfolder, String pwd,int validityDuration) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (forceSharecode) : " + e.getMessage());
			throw e;
		}

		try {
			Hashtable<String, String> tbl = getSharecode(accountId,entryId,isfolder,conn);
			if (tbl == null) {
				setSharecode(accountId,isfolder, entryId, pwd,validityDuration,conn);
				if (pwd == null || pwd.length() == 0)
					return 0;
				return 1;
			}
			setPasswd(isfolder,entryId,pwd,conn);
			if (pwd == null || pwd.length() == 0)
				return 0;
			return 1;
		} finally {
			DBUtils.close(conn);
		}
	}
	
	public static int comparePasswd(long ffid, boolean iffolder, String pw) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Compare passwd of SharePlaysInfoDAO : " + e.getMessage());
			throw e;
		}
		try {
			return comparePasswd(ffid,iffolder,pw,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Result codes: 2 when no row exists for the entry and flag, 1 when the stored password is
	 * null or differs from pw, and 0 when they match ignoring case. Only the first row is
	 * examined. Example: stored "abc" with pw "ABC" gives 0, and pw null gives 1 because
	 * equalsIgnoreCase(null) is false.
	 */
	public static int comparePasswd(long ffid, boolean iffolder, String pw,Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT * from  DataAccess2FsEntry where EntryId=? and isfolder = ?");
			stmt = conn.prepareStatement(sql.toString());
			stmt.setLong(1, ffid);
			stmt.setBoolean(2, iffolder);
			rset = stmt.executeQuery();
			if (rset == null || !rset.next()){
				return 2;
			}else if(null == rset.getString("passwd")){
				return 1;
			}else if(!rset.getString("passwd").equalsIgnoreCase(pw)){
				return 1;
			}else if(rset.getString("passwd").equalsIgnoreCase(pw)){
				//expired time is not checked here
				return 0;
			}else{
				return 1;
			}
		}catch(SQLException e){
			logger.warn("Compare passwd of SharedPlaysInfo Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Builds an EntryId IN list with one placeholder per value, so count 3 gives " AND EntryId IN
	 * (?,?,?)" and count 0 gives empty parentheses. The leading space and AND let it follow an
	 * existing WHERE clause directly.
	 */
	public static String makeInSQL(int count) {
		StringBuilder sb = new StringBuilder(" AND EntryId IN (");
		for (int i = 0; i < count; i++) {
			sb.append('?');
			if ((i + 1) < count) {
				sb.append(',');
			}
		}
		sb.append(')');
		return sb.toString();
	}
	/**
	 * Same shape as makeInSQL but excludes rootfolderid values; count 2 gives " AND rootfolderid
	 * NOT IN (?,?)".
	 */
	public static String makeInSQL1(int count) {
		StringBuilder sb = new StringBuilder(" AND rootfolderid NOT IN (");
		for (int i = 0; i < count; i++) {
			sb.append('?');
			if ((i + 1) < count) {
				sb.append(',');
			}
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Selects one account's rows that are not group-aware, counting a NULL IsGroupAware as not
	 * group-aware; getByAccount adds the kind filter, the cursor and the ordering.
	 */
	private static String GETBYACCOUNT = 
		"SELECT * from  DataAccess2FsEntry where account=? AND (IsGroupAware <> 1 or IsGroupAware is null )"; 
	public static ArrayList<DataAccess2FsEntryModel> getByAccount(int sortby, int sortdirection,String sort, int kind,long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Compare passwd of SharePlaysInfoDAO : " + e.getMessage());
			throw e;
		}
		try {
			return getByAccount(sortby,sortdirection,sort,kind,account,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Returns one page of the account's group-aware folder shares ordered by CreatedTime,
	 * descending when desc is set. The query text comes from SQLUtil.dividSQLRows, and the
	 * account, startRow and endRow are bound as parameters 1 to 3 in that order.
	 */
	public static List<DataAccessData> getAccountDataAccess(long account, int startRow, int endRow, boolean desc, Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<DataAccessData> list = new ArrayList<DataAccessData>();
		try{
			int i = 0;
			stmt = conn.prepareStatement(SQLUtil.dividSQLRows(SELECT_DataAcess2FsEntry, "CreatedTime", desc));
			stmt.setLong(++i, account);
			stmt.setLong(++i, startRow);
			stmt.setLong(++i, endRow);
			rset = stmt.executeQuery();
			while(rset.next()){
				DataAccessData data = new DataAccessData(
					rset.getLong("Account"), rset.getLong("EntryId"), rset.getInt("Bulletin"), rset.getString("RawFolderName"), 
					rset.getBoolean("IsFolder"), rset.getString("ClientSet"), rset.getString("FolderQuota"), rset.getTimestamp("ExpiredTime"), 
					rset.getTimestamp("CreatedTime")
				);
				list.add(data);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}
	
	/**
	 * All-account version of getAccountDataAccess: only startRow and endRow are bound, and the
	 * userid column fills the name slot of DataAccessData.
	 */
	public static List<DataAccessData> getAllShareDataAccess(int startRow, int endRow, boolean desc, Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<DataAccessData> list = new ArrayList<DataAccessData>();
		try{
			int i = 0;
			stmt = conn.prepareStatement(SQLUtil.dividSQLRows(SELECT_AllShareDataAcess2FsEntry, "CreatedTime", desc));
			stmt.setLong(++i, startRow);
			stmt.setLong(++i, endRow);
			rset = stmt.executeQuery();
			while(rset.next()){
				DataAccessData data = new DataAccessData(
					rset.getLong("Account"), rset.getLong("EntryId"), rset.getInt("Bulletin"), rset.getString("userid"), 
					rset.getBoolean("IsFolder"), rset.getString("ClientSet"), rset.getString("FolderQuota"), rset.getTimestamp("ExpiredTime"), 
					rset.getTimestamp("CreatedTime")
				);
				list.add(data);
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}

	
	/**
	 * Returns 0 when the count query yields no row.
	 */
	public static int getTotalAccountDataAccess(long account, Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int total = 0;
		try{
			int i = 0;
			stmt = conn.prepareStatement(SELECT_TotalDataAcess2FsEntry);
			stmt.setLong(++i, account);
			rset = stmt.executeQuery();
			if(rset.next()){
				total = rset.getInt("total");
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return total;
	}
	
	public static int getTotalAllShareDataAccess(Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int total = 0;
		try{
			int i = 0;
			stmt = conn.prepareStatement(SELECT_TotalAllShareDataAcess2FsEntry);
			rset = stmt.executeQuery();
			if(rset.next()){
				total = rset.getInt("total");
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return total;
	}
	
	/**
	 * kind 1 keeps folders, 2 files and 0 both. A sort of "0" means no cursor and only orders the
	 * rows; any other value is a cursor compared with "<" for sortdirection 1 or ">" otherwise.
	 * sortby 1 pages on entryid and parses sort as a long, and any other sortby pages on
	 * createdtime and binds sort as text; sort must not be null. Example: sortby 1, sortdirection
	 * 1, sort "500" and kind 1 give "...and isfolder=1 and entryid<? order by entryid desc" with
	 * 500 as parameter 2.
	 */
	public static ArrayList<DataAccess2FsEntryModel> getByAccount(int sortby, int sortdirection,String sort, int kind,long account,Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ArrayList<DataAccess2FsEntryModel> list = new ArrayList<DataAccess2FsEntryModel>();
		try{
			String SQLstr = null;
			String sortbystr = null;
			if(kind == 1){ 
				SQLstr = GETBYACCOUNT + "and isfolder=1 ";
				
			}else if(kind == 2){
				SQLstr = GETBYACCOUNT + "and isfolder=0 ";
			}else if(kind == 0){
				SQLstr = GETBYACCOUNT;
			}
			if(sortdirection == 1){
				sortbystr = "<? ";
			}else{
				sortbystr = ">? ";	
			}
			if(sortby == 1){
				String idtemp = "entryid";
				if(sort.equals("0")){
					SQLstr = SQLstr + " order by " + idtemp;
				}else{
					SQLstr = SQLstr + "and " + idtemp + sortbystr + "order by " + idtemp;
				}
			}else{
				if(sort.equals("0")){
					SQLstr = SQLstr + " order by createdtime";
				}else{
					SQLstr = SQLstr + "and createdtime" + sortbystr + "order by createdtime";
				}
			}
			// The descending suffix follows the same sortdirection that chose "<", so each page
			// continues past the cursor in the order of the listing.
			if(sortdirection == 1){
				SQLstr = SQLstr + " desc";
			}
			stmt = conn.prepareStatement(SQLstr);
			stmt.setLong(1, account);
			if(sortby == 1){
				// Parameter 2 exists only when a cursor clause was added, so it is bound under the
				// same test.
				if(!sort.equals("0")){
					stmt.setLong(2, Long.parseLong(sort));
				}
			}else{
				if(!sort.equals("0")){
					stmt.setString(2, sort);
				}
			}
			rset = stmt.executeQuery();
			while(rset.next()){
				list.add(new DataAccess2FsEntryModel(rset));
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}
	
	public static List<String> getSharedFiles(String account,String count) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (getChildrenSharecode) : " + e.getMessage());
			throw e;
		}
		try {
			return getSharedFiles(account, count, conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Returns the account's shared file ids, with the account bound as text. A null or empty count
	 * limits the result to 50 ids, and "-1" returns all of them. Any other value must be digits
	 * after trimming, or an SQLException is thrown before any query runs.
	 */
	public static List<String> getSharedFiles(String account,String count, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<String> ff = new ArrayList<String>();
		String sqlstr = "SELECT TOP uft.fileid from userfiletable uft inner join DataAccess2FsEntry da ON uft.FileId = da.EntryId WHERE uft.account = ? AND isFolder = 0";
		if(count == null || count.length() == 0){
			sqlstr = "SELECT TOP 50 uft.fileid from userfiletable uft inner join DataAccess2FsEntry da ON uft.FileId = da.EntryId WHERE uft.account = ? AND isFolder = 0";
		} else{
			// "-1" would fail the digit test, so it is handled first as the no-limit case.
			if ("-1".equals(count)) {
				sqlstr = "SELECT uft.fileid from userfiletable uft inner join DataAccess2FsEntry da ON uft.FileId = da.EntryId WHERE uft.account = ? AND isFolder = 0";
			} else if (count.trim().matches("\\d+")) {
				// count is concatenated into the SQL, so only plain digits are accepted
				sqlstr = "SELECT TOP " + count.trim() + " uft.fileid from userfiletable uft inner join DataAccess2FsEntry da ON uft.FileId = da.EntryId WHERE uft.account = ? AND da.isFolder = 0";
			} else {
				throw new SQLException("Invalid count : " + count);
			}
		}
		try {
			stmt = conn.prepareStatement(sqlstr);
			stmt.setString(1, account);
			rset = stmt.executeQuery();
			if (rset != null ) {
				while(rset.next()){
					ff.add(rset.getString(1));
				}
			} 
			return ff;
		} catch(SQLException e){
			logger.warn("getSharedFiles Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	
	public static ArrayList<ArrayList<String>> getChildrenSharedentries(long account, long ffid) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Connection Fail (getChildrenSharecode) : " + e.getMessage());
			throw e;
		}
		try {
			return getChildrenSharedentries(account,ffid,conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Lists the shared entries directly under ffid. Index 0 of the result holds folder ids and
	 * index 1 file ids, and both lists are present even when empty. The UNION tags each row with
	 * type 1 or 2 so one pass can split them, and it drops duplicate rows.
	 */
	public static ArrayList<ArrayList<String>> getChildrenSharedentries(long account, long ffid, Connection conn) throws SQLException {	
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ArrayList<ArrayList<String>> fflist = new ArrayList<ArrayList<String>>();
		ArrayList<String> ff = new ArrayList<String>();
		ArrayList<String> ff1 = new ArrayList<String>();
		try {
			stmt = conn.prepareStatement("SELECT uft.folderid as id,1 as type from userfoldertable uft inner join DataAccess2FsEntry da ON uft.FolderId = da.EntryId WHERE uft.account = ? AND uft.parent = ? AND isFolder = 1 union "+
					"SELECT uft.fileid as id,2 as type from userfiletable uft inner join DataAccess2FsEntry da ON uft.FileId = da.EntryId WHERE uft.account = ? AND uft.parent = ? AND da.isFolder = 0 ");
			// The account and ffid are bound twice, once for each half of the UNION.
			stmt.setLong(1, account);
			stmt.setLong(2, ffid);
			stmt.setLong(3, account);
			stmt.setLong(4, ffid);
			rset = stmt.executeQuery();
			if (rset != null ) {
				while(rset.next()){
					if(rset.getInt("type") == 1){
						ff.add(rset.getString("id"));
					}else{
						ff1.add(rset.getString("id"));
					}
				}
			} 
			fflist.add(ff);
			fflist.add(ff1);
			return fflist;
		} catch(SQLException e){
			logger.warn("getSharecode Fail : " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
	}
	
	/**
	 * Selects the share codes of group-aware folders owned by the account with the given userid,
	 * joined to FsEntryShareCode by entry id.
	 */
	private static String GETGROUPSHAREBYUSERID =
		"select fs.ShareCode as sharecode " +
		"FROM DataAccess2FsEntry da inner join FsEntryShareCode fs on fs.EntryId=da.EntryId "+
		"inner join accountinfo ai on ai.account=da.account "+
		"where da.IsGroupAware=1 and da.IsFolder=1 and ai.userid=?";
	public static ArrayList<String> getGroupShareByUserId(String userId) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn(
					"getGroupShareByUserId: " + e.getMessage());
			throw e;
		}
		
		try {
			return getGroupShareByUserId(userId, conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	public static ArrayList<String> getGroupShareByUserId(String userId,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ArrayList<String> list = new ArrayList<String>();
		try{
			stmt = conn.prepareStatement(GETGROUPSHAREBYUSERID);
			stmt.setString(1, userId);
			rset = stmt.executeQuery();
			while(rset.next()){
				list.add(rset.getString("sharecode"));
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}
	/**
	 * Counterpart for entries that are not group-aware, files or folders. Under SQL comparison a
	 * NULL IsGroupAware fails <>1, so unlike GETBYACCOUNT this leaves out rows without the flag.
	 */
	private static String GETPUBLICSHAREBYUSERID =
			"select fs.ShareCode as sharecode " +
			"FROM DataAccess2FsEntry da inner join FsEntryShareCode fs on fs.EntryId=da.EntryId "+
			"inner join accountinfo ai on ai.account=da.account "+
			"where da.IsGroupAware<>1 and ai.userid=?";
	public static ArrayList<String> getPublicShareByUserId(String userId) throws SQLException{
		Connection conn = null;
		try{
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn(
					"getPublicShareByUserId: " + e.getMessage());
			throw e;
		}
		
		try {
			return getPublicShareByUserId(userId, conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	public static ArrayList<String> getPublicShareByUserId(String userId,Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rset = null;
		ArrayList<String> list = new ArrayList<String>();
		try{
			stmt = conn.prepareStatement(GETPUBLICSHAREBYUSERID);
			stmt.setString(1, userId);
			rset = stmt.executeQuery();
			while(rset.next()){
				list.add(rset.getString("sharecode"));
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}
	/**
	 * Creates a group-aware folder share with fixed settings: no password, no expiry, quota 0,
	 * ClientSet 'circle', and no privilege or bulletin. Only the folder id and the account are
	 * bound.
	 */
	private static final String INSERT_DATA_ACCESS_2_FSENTRY = 
		"INSERT INTO DataAccess2FsEntry "+
		"(IsFolder " +
		",EntryId " +
		",CreatedTime " +
		",Passwd " +
		",Account " +
		",ExpiredTime " +
		",IsGroupAware " +
		",FolderQuota " +
		",ClientSet " +
		",NonMemberPrivilege " +
		",Bulletin) " +
		"VALUES " +
		"(1 " +
		",?  " +		//folderid
		",GETDATE() " +
		",NULL " +
		",?  " +		//account
		",NULL " +
		",1 " +
		",0 " +
		",'circle' " +
		",NULL " +
		",NULL)";
	/**
	 * Returns one row per mate of the folder in FsEntry2Mate, with isowner 1 when the mate is the
	 * owning account itself. ISNULL makes a missing quota or tree size read as 0, and the folder
	 * id is bound twice, for the mate entry and for the share entry.
	 */
	private static final String SELECT_FOLDER_STATISTICS = 
		"  SELECT Case When A.Account = A.MateAccount Then 1 Else 0 End  as [isowner], A.MateAccount, D.UserId, ISNULL(B.FolderQuota, 0) as FolderQuota, ISNULL(C.TreeSize, 0) as TreeSize " +
		"  FROM FsEntry2Mate A LEFT JOIN DataAccess2FsEntry B ON (A.Account = B.Account) " +
		"    LEFT JOIN AccountInfo D ON (A.MateAccount = D.Account) " +
		"\tLEFT JOIN UserFolderTable C ON (A.Account = C.Account and C.FolderId = A.EntryId) " +
		"  WHERE A.Account = ? and A.EntryId = ? and B.EntryId = ? and A.IsFolder = 1\t";
	/**
	 * Both arguments are unboxed, so null for either throws NullPointerException before any
	 * statement runs.
	 */
	public static void saveDataAccess2FsEntry(Long entryId, Long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			DataAccess2FsEntryDAO.saveDataAccess2FsEntry(entryId.longValue(), account.longValue(), conn);
		} finally {
			DBUtils.close(conn);
		}		
	}
	
	public static void saveDataAccess2FsEntry(long entryId, long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(INSERT_DATA_ACCESS_2_FSENTRY);
			stmt.setLong(1, entryId);
			stmt.setLong(2, account);
			stmt.executeUpdate();
		} finally{
			DBUtils.closeQuietly(stmt);
		}
	}

	/**
	 * Returns the folder's mates with their owner flag, user id, the folder quota and the tree
	 * size. Because B.EntryId is tested in WHERE, the list is empty when the folder has no share
	 * row for that account.
	 */
	public static List<ShareStatisticsInfoModel> getFolderSatisticsInfo(
			Long account, Long folderId, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<ShareStatisticsInfoModel> list = new ArrayList<ShareStatisticsInfoModel>();
		try{
			int i = 0;
			stmt = conn.prepareStatement(SELECT_FOLDER_STATISTICS);
			stmt.setLong(++i, account);
			stmt.setLong(++i, folderId);
			stmt.setLong(++i, folderId);
			rset = stmt.executeQuery();
			while(rset.next()){
				list.add(new ShareStatisticsInfoModel(
					rset.getBoolean("isowner"), Long.valueOf(rset.getLong("MateAccount")), 
					rset.getString("UserId"), rset.getInt("FolderQuota"), 
					rset.getInt("TreeSize")));
			}
		}catch(SQLException e){
			throw e;
		}finally{
			DBUtils.close(stmt, rset);
		}
		return list;
	}
	
	/**
	 * Looks up each ACL entry's id in DataAccess2FsEntry and returns the owner user id, folder
	 * name, expiry, quota and tree size. Quota and tree size are divided by the factor
	 * ToolsHelper.convertUnit returns for unit, and placeholders are bound in the order of
	 * entries.
	 */
	public static List<UserAccessShareFolderData> selectUserAccessShareFolder(List<ListACLsEntry> entries, int unit, Connection conn) throws SQLException{
		List<UserAccessShareFolderData> data = new ArrayList<UserAccessShareFolderData>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		double _unit = ToolsHelper.convertUnit(unit);
		try {
			StringBuilder condition = new StringBuilder();
			condition.append("WHERE EntryId in ( ");
			int size = entries.size();
			for(int i = 0; i < size; i ++){
				condition.append("?");
				if(i < size - 1){
					condition.append(",");
				}
			}
			condition.append(")");
			// The IN list forms the whole WHERE clause, so an empty entries list yields "IN ( )".
			String sql = SELECT_SHAREFOLDER_BY_ACCOUNT_WITH_KIND+condition;
			System.out.println(sql);
			stmt = conn.prepareStatement(sql);
			int i = 0;
			for(ListACLsEntry entry : entries){
				i++;
				stmt.setLong(i, entry.getEntryid());
			}
			rset = stmt.executeQuery();
			while(rset.next()){
				// A long divided by a double is floating-point division, so fractions are kept;
				// with a factor of 2.0 a tree size of 3 becomes 1.5.
				data.add(new UserAccessShareFolderData(
					rset.getString("ownerUserId"), Long.valueOf(rset.getLong("EntryId")), rset.getString("rawfoldername"), rset.getTimestamp("ExpiredTime"), 
					Double.valueOf(rset.getLong("FolderQuota")/_unit), Double.valueOf(rset.getLong("treesize")/_unit)
				));
			}
		} catch (SQLException e) {
			throw new SQLException("getKindByAccount fail:"+e.getMessage());
		}finally{
			DBUtils.close(stmt, rset);
		}
		return data;
	}
	
	
	
	/**
	 * Returns the count as an int, or 0 when no row comes back.
	 */
	public static int countUserAccessShareFolder(long account,int kind, Connection conn) throws SQLException{
		List<UserAccessShareFolderData> data = new ArrayList<UserAccessShareFolderData>();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = conn.prepareStatement(SELECT_COUNT_SHAREFOLDER_BY_ACCOUNT_WITH_KIND);
			stmt.setLong(1, account);
			stmt.setLong(2, kind);
			rset = stmt.executeQuery();
			if(rset.next()){
				return rset.getInt("total");
			}else{
				return 0;
			}
		} catch (SQLException e) {
			throw new SQLException("getKindByAccount fail:"+e.getMessage());
		}finally{
			DBUtils.close(stmt, rset);
		}
	}
}
