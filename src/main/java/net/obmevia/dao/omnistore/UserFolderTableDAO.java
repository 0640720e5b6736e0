/*
 * Reads and creates rows of UserFolderTable through JDBC. Methods that take a Connection use the
 * caller's connection and close only their own statement and result set. The overloads without one
 * borrow a connection from ConnectionUtil and close it when they return. Lookups by account and
 * folder id skip deleted rows, while lookups by folder id alone don't filter on IsDeleted. Folder
 * names are stored raw, so the Base64 names callers pass are decoded before matching or inserting.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserFolderTable;

import com.zallenor.dao.omnistore.model.UserFolderModel;
import com.zallenor.utils.codec.Base64;

/**
 * Folders in UserFolderTable.
 */
public class UserFolderTableDAO {
	/**
	 * IsDeleted = 0 makes a deleted folder look absent, so the caller gets null rather than a row
	 * marked deleted.
	 */
	private static final String SELECT_BY_ACCOUNT_FOLDERID = "SELECT Account, FolderId, Parent, Display, Attribute, IsSharing, "
			+ "IsEncrypted, Time, IsBackupFolder, IsOrigDeleted, RawFolderName, IsHidden, IsDeleted, TreeSize, RootFolderId "
			+ "FROM UserFolderTable WHERE Account = ? AND FolderId = ? AND IsDeleted = 0";
	/**
	 * There is no IsDeleted or Account filter here, so a deleted folder's owner is still returned.
	 */
	private static final String SELECT_ACCOUNT = "SELECT Account FROM UserFolderTable WHERE FolderId = ?";
	private static final String SELECT_TREESIZE = "SELECT TreeSize FROM UserFolderTable WHERE FolderId = ?";

	/** Returned by getAccountByFolderId when the folder has no row. */
	private static final long NOT_FOUND = -999L;

	/**
	 * Opens its own connection for one lookup and closes it when the result is built.
	 */
	public static UserFolderTable getFolderInfoByAccountFolderId(long account, long folderId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return getFolderInfoByAccountFolderId(account, folderId, conn);
		}
	}

	/**
	 * The account's folder if it is not deleted, or null.
	 */
	public static UserFolderTable getFolderInfoByAccountFolderId(long account, long folderId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ACCOUNT_FOLDERID)) {
			stmt.setLong(1, account);
			stmt.setLong(2, folderId);
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first row is used.
				return rs.next() ? new UserFolderTable(rs) : null;
			}
		}
	}

	/**
	 * The owner of the folder, or -999 when the folder has no row.
	 */
	public static long getAccountByFolderId(long folderId, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_ACCOUNT)) {
			stmt.setLong(1, folderId);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getLong(1) : NOT_FOUND;
			}
		}
	}

	/**
	 * The folder (tree size 0 when not computed yet), or null.
	 */
	public static UserFolderModel getByFolderId(long folderId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_TREESIZE)) {
			stmt.setLong(1, folderId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// Only TreeSize is set; every other field of the model keeps its default.
				UserFolderModel model = new UserFolderModel();
				// getLong returns 0 for SQL NULL, which is how a tree size that was never computed
				// comes back as 0.
				model.setTreeSize(rs.getLong("TreeSize"));
				return model;
			}
		}
	}

	/**
	 * The account's folder with its raw name if it is not deleted, or null.
	 */
	public static UserFolderTable selectFolderInfoByAccount(long account, long folderId) throws SQLException {
		// The query behind this call already selects RawFolderName, so the raw name comes with it,
		// read on a fresh connection.
		return getFolderInfoByAccountFolderId(account, folderId);
	}

	/**
	 * The folder half selects NULL for both locations so that both halves have four columns. UNION
	 * ALL keeps every row, and with no ORDER BY the order is up to the database.
	 */
	private static final String SELECT_CHILDREN = "SELECT FileId, RawFileName, Location1, Location2 FROM UserFileTable "
			+ "WHERE Account = ? AND Parent = ? AND IsDeleted = 0 UNION ALL SELECT FolderId, RawFolderName, NULL, NULL "
			+ "FROM UserFolderTable WHERE Account = ? AND Parent = ? AND IsDeleted = 0";

	/**
	 * The account's live files and live sub-folders in the folder, each as a row holding only an
	 * id, a raw name and the locations: a sub-folder has its folder id as file id and no locations.
	 */
	public static List<UserFileTable> getFilesOfFolderByAccount(long account, long folderId) throws SQLException {
		List<UserFileTable> rows = new ArrayList<UserFileTable>();
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_CHILDREN)) {
			// Parameters 1 and 2 bind the file half and 3 and 4 the folder half, so both halves
			// must get the same account and folder.
			stmt.setLong(1, account);
			stmt.setLong(2, folderId);
			stmt.setLong(3, account);
			stmt.setLong(4, folderId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// getString returns null for SQL NULL, so sub-folder rows end up with null
					// locations.
					UserFileTable row = new UserFileTable();
					row.setFileid(Long.valueOf(rs.getLong(1)));
					row.setRawfilename(rs.getString(2));
					row.setLocation1(rs.getString(3));
					row.setLocation2(rs.getString(4));
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * TOP 1 with ORDER BY FolderId picks the lowest id when the parent holds several live folders
	 * with the same name.
	 */
	private static final String FIND_BY_NAME = "SELECT TOP 1 FolderId FROM UserFolderTable "
			+ "WHERE Account = ? AND Parent = ? AND RawFolderName = ? AND IsDeleted = 0 ORDER BY FolderId";
	/** A new folder is in the root of its parent folder; one in a pseudo folder has that as its root. */
	private static final String INSERT_FOLDER = "INSERT INTO UserFolderTable (Account, Parent, RawFolderName, IsHidden, RootFolderId) "
			+ "VALUES (?, ?, ?, ?, COALESCE((SELECT RootFolderId FROM UserFolderTable WHERE FolderId = ?), ?))";

	/**
	 * The account's live folder with that name (Base64 of its UTF-8 name) in the parent, or -1.
	 */
	public static long getFolderIdByAccountFolderName(long account, long parent, String base64Name) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(FIND_BY_NAME)) {
			stmt.setLong(1, account);
			stmt.setLong(2, parent);
			// Matching is on the decoded text, the same form createUserFolder stores in
			// RawFolderName.
			stmt.setString(3, Base64.decodeFastToString(base64Name));
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/**
	 * Creates the folder named by base64Name (Base64 of its UTF-8 name) and returns its FolderId.
	 */
	public static long createUserFolder(long account, long parent, String base64Name, boolean hidden) throws SQLException {
		// Decodes once and delegates, so the stored name is the decoded text.
		return createUserFolder(account, parent, base64Name, hidden, Base64.decodeFastToString(base64Name));
	}

	/**
	 * Creates the folder and returns its FolderId; base64Name is not read, the folder is named rawName.
	 */
	public static long createUserFolder(long account, long parent, String base64Name, boolean hidden, String rawName) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(INSERT_FOLDER, Statement.RETURN_GENERATED_KEYS)) {
			stmt.setLong(1, account);
			stmt.setLong(2, parent);
			stmt.setString(3, rawName);
			stmt.setBoolean(4, hidden);
			// Parameter 5 feeds the RootFolderId subquery and parameter 6 is its fallback; both
			// are the parent.
			stmt.setLong(5, parent);
			stmt.setLong(6, parent);
			// Nothing here checks for a live folder with the same name;
			// getFolderIdByAccountFolderName is the lookup for that.
			stmt.executeUpdate();
			try (ResultSet rs = stmt.getGeneratedKeys()) {
				// -1 when the driver returns no generated key.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}
}
