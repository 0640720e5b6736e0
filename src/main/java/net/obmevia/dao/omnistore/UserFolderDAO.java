/*
 * Reads and writes folder rows in UserFolderTable through one shared instance. Each public
 * operation has a form that opens and closes its own connection and a form that takes a caller's
 * connection. Lookups cover named folders under a parent, the per-account circle folder stored
 * under parent -5, and whether a folder id has entries in DataAccess2FsEntry. Inserts cover
 * ordinary folders and that circle folder.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.dao.omnistore.modal.UserFolderTable;

public class UserFolderDAO {

	/**
	 * Eager singleton; the class holds no mutable state, so the one instance can be shared.
	 */
	private static final UserFolderDAO self = new UserFolderDAO();

	/**
	 * Returns all non-deleted child folders of the parent; the match on folder name is done in
	 * Java, not in SQL.
	 */
	private static final String FIND_PERSONAL_SYSTEM_FOLDER_BY_ACCOUNT_PARENT = "SELECT Account ,FolderId ,Parent ,Display ,Attribute ,IsSharing "+
	",IsEncrypted ,Time ,IsBackupFolder ,IsOrigDeleted ,RawFolderName "+
	",IsHidden ,IsDeleted ,TreeSize ,RootFolderId " +
	"FROM UserFolderTable WHERE Account = ? AND IsDeleted = 0 AND Parent = ? ORDER BY FolderId";

	/**
	 * FolderId is not in the column list, so its value is left to the database.
	 */
	private static final String SAVE = "INSERT INTO UserFolderTable (Account ,Parent ,Display ,Attribute ,IsSharing "+
	",IsEncrypted ,Time ,IsBackupFolder ,IsOrigDeleted ,RawFolderName "+
	",IsHidden ,IsDeleted ,TreeSize ,RootFolderId) "+
	"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Everything except the owner account, the attribute and the contributor account is fixed in
	 * the SQL text.
	 */
	private static final String ADD_TEAM_CIRCLE_FOLDER = "INSERT INTO UserFolderTable (Account ,Parent ,Display ,Attribute ,IsSharing "+
	",IsEncrypted ,Time ,IsBackupFolder ,IsOrigDeleted ,RawFolderName "+
	",IsHidden ,IsDeleted ,TreeSize ,RootFolderId ,ContributorAccount) "+
	"VALUES (? ,-5 ,'Q2lyY2xlRm9sZGVy' ,? ,0 ,0 ,GETDATE() ,0 ,0 ,'CircleFolder' ,0 ,0 ,NULL ,-5 ,?)";
	
	private static final String FIND_TEAM_CIRCLE_FOLDER = "SELECT FolderId FROM UserFolderTable (NOLOCK) WHERE Account = ? AND Parent = -5 AND RawFolderName = 'CircleFolder'";
	
	private static final String IS_TEAM_FOLDER_SHARED = "SELECT EntryId FROM DataAccess2FsEntry WHERE IsFolder = 1 AND EntryId = ?";

	private UserFolderDAO() {}

	public static UserFolderDAO getInstance() {
		return self;
	}
	
	public UserFolderTable getPersonalSystemFolder(long account, long parent, String rawfoldername) throws SQLException {
		
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getPersonalSystemFolder(conn , account , parent , rawfoldername);
		} finally {
			DBUtils.close(conn);
		}
	}

	/**
	 * Loads every non-deleted child of parent for account, ordered by FolderId. Returns the first
	 * whose RawFolderName equals rawfoldername ignoring case, or null if none does. rawfoldername
	 * must not be null, because equalsIgnoreCase is called on it.
	 */
	public UserFolderTable getPersonalSystemFolder(Connection conn, long account, long parent, String rawfoldername) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try{
			stmt 	= conn.prepareStatement(FIND_PERSONAL_SYSTEM_FOLDER_BY_ACCOUNT_PARENT);

			int i=0;
			stmt.setLong(++i, account);
			stmt.setLong(++i, parent);

			rset = stmt.executeQuery();
			List<UserFolderTable> list = makeUserFolderObjectList(rset);
			return pick1UserFolderObject(rawfoldername, list);

		}finally{
			DBUtils.close(stmt, rset);
		}
		
	}

	private List<UserFolderTable> makeUserFolderObjectList(ResultSet rset) throws SQLException {
		List<UserFolderTable> list = new ArrayList<UserFolderTable>();
		while(rset.next()) {
			UserFolderTable uft = new UserFolderTable(rset);
			list.add(uft);
		}
		return list;
	}
	
	private UserFolderTable pick1UserFolderObject(String rawfoldername, List<UserFolderTable> list) {
		
		for(UserFolderTable uft : list) {
			 if (rawfoldername.equalsIgnoreCase(uft.getRawfoldername())) {
				return uft;
			}
		}
		return null;
	}

	public void save(UserFolderTable uft) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			save(conn, uft);
		} finally {
			DBUtils.close(conn);
		}
	}

	public void save(Connection conn, UserFolderTable uft) throws SQLException {

		PreparedStatement stmt = null;
		try{
			stmt 	= conn.prepareStatement(SAVE);
			
			int i=0;
			stmt.setLong(++i, uft.getAccount());
			// The model keeps Parent as a string; a value that is not a number throws
			// NumberFormatException before the insert runs.
			stmt.setLong(++i, Long.parseLong(uft.getParent()));
			stmt.setString(++i, uft.getDisplay());
			stmt.setString(++i, uft.getAttribute());
			stmt.setShort(++i, uft.getIssharing());
			stmt.setShort(++i, uft.getIsencrypted());
			// Converts the model's time value into a Timestamp; a null time throws
			// NullPointerException here.
			stmt.setTimestamp(++i, new Timestamp(uft.getTime().getTime()));
			stmt.setShort(++i, uft.getIsbakfolder());
			stmt.setShort(++i, uft.getIsorideleted());
			stmt.setString(++i, uft.getRawfoldername());
			stmt.setShort(++i, uft.getIshidden());
			stmt.setShort(++i, uft.getIsdeleted());
			stmt.setLong(++i, uft.getTreeSize());
			stmt.setLong(++i, uft.getRootFolderId());
			stmt.executeUpdate();
			
		} finally {
			DBUtils.close(stmt);
		}
	}
	
	public void addTeamCircleFolder(Long account, String attribute) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			addTeamCircleFolder(account, attribute, conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	private void addTeamCircleFolder(Long account, String attribute, Connection conn) throws SQLException {

		PreparedStatement stmt = null;
		try{
			stmt 	= conn.prepareStatement(ADD_TEAM_CIRCLE_FOLDER);
			
			// The account fills both the first and third placeholders, so the owner is also
			// written as ContributorAccount.
			stmt.setLong(1, account);
			stmt.setString(2, attribute);
			stmt.setLong(3, account);
			stmt.executeUpdate();
			
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	public Long findTeamCircleFolder(Long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return findTeamCircleFolder(account, conn);
		} finally {
			DBUtils.close(conn);
		}
	}

	/**
	 * Returns the FolderId of the first circle folder found, or null when the account has none.
	 * Unlike the personal lookup, it does not filter on IsDeleted and has no ORDER BY.
	 */
	public Long findTeamCircleFolder(Long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt 	= conn.prepareStatement(FIND_TEAM_CIRCLE_FOLDER);

			stmt.setLong(1, account);

            rs = stmt.executeQuery();
            if(!rs.next()){
                return null;
            }else{
                return rs.getLong(1);
            }
		}finally{
			DBUtils.closeQuietly(stmt, rs);
		}
	}
	
	public boolean isTeamFolderShared(Long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return isTeamFolderShared(account, conn);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Returns true when at least one folder entry in DataAccess2FsEntry has this id; only
	 * existence is checked.
	 */
	public boolean isTeamFolderShared(Long folderId, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt 	= conn.prepareStatement(IS_TEAM_FOLDER_SHARED);
			stmt.setLong(1, folderId);
			
			rs = stmt.executeQuery();
			return rs.next();

		}finally{
			DBUtils.closeQuietly(stmt, rs);
		}
	}
	
}
