/*
 * Reads and rewrites the FsEntry2Mate table, which links an owner Account and an entry (EntryId
 * plus IsFolder) to each MateAccount it is shared with. It joins DataAccess2FsEntry,
 * UserFolderTable, ACCOUNTINFo and FsEntryMark to build share listings. Most operations come in
 * pairs: one borrows a connection from ConnectionUtil, delegates and closes it in finally; the
 * other uses a caller's Connection, closes only its own statements and result sets, and leaves the
 * connection open. Results are sets, maps, or lists of the nested ListSharing type or of model
 * classes. The resetMates overloads delete an entry's rows through clearMates before
 * batch-inserting the new ones.
 */
package net.obmevia.dao.omnistore;

import com.brireria.tools.ToolsHelper;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obmevia.dao.omnistore.modal.FsEntry2Mate;
import net.obmevia.dao.omnistore.modal.FsEntry2Mate.FsEntry;
import net.obmevia.dao.omnistore.modal.FsEntry2MateAccountInfoData;
import net.obmevia.dao.omnistore.modal.UserAccessShareFolderData;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton DAO with no instance fields; every method works only through its arguments and the SQL
 * constants below.
 */
public class FsEntry2MateDAO {
	/**
	 * Loads every mate row an owner account has, across all its entries; initMatesMap then groups
	 * the rows by entry.
	 */
	private final static String FIND_MATES_BY_ACCOUNT_ENTRYID = "SELECT MateAccount, EntryId, IsFolder, Privilege, Anonymous FROM FsEntry2Mate WITH (NOLOCK) WHERE Account = ?";
	
	/**
	 * DISTINCT collapses a mate who appears on several entries into one row.
	 */
	private final static String FIND_ALL_MATEACCOUNT_BY_ACCOUNT = "SELECT DISTINCT MateAccount FROM FsEntry2Mate WITH (NOLOCK) WHERE Account = ?";
	
	/**
	 * Removes every mate row for one owner entry; clearMates runs it before each resetMates insert
	 * batch.
	 */
	private final static String CLEAR_ENTRY_ASSOCIATED = "DELETE FROM FsEntry2Mate WHERE Account = ? AND EntryId = ? AND IsFolder = ?";
	
	/**
	 * Six placeholders in column order; the fillSaveStatement helpers and the list-based
	 * resetMates must bind them in exactly this order.
	 */
	private final static String SAVE = "INSERT INTO FsEntry2Mate (Account ,MateAccount ,EntryId ,IsFolder, Privilege, Anonymous) VALUES (?,?,?,?,?,?)";
	
	/**
	 * Owner-side listing where ClientSet is NULL. It takes the owner account twice (for a and c),
	 * an IsFolder flag for b and a RootFolderId to leave out. DISTINCT keeps one row per entry
	 * however many mates the entry has.
	 */
	private final static String FIND_ALL_SHAREFOLDER_CLIENTSET_IS_NULL_BY_ACCOUNT =
									"SELECT DISTINCT a.[EntryId], a.[IsFolder], c.[RawFolderName] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[Account] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] is NULL " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ?"; //排除根目錄

	/**
	 * Same as the NULL variant except that b.ClientSet is compared to a bound value, which inserts
	 * one extra parameter in third position.
	 */
	private final static String FIND_ALL_SHAREFOLDER_CLIENTSET_NOT_NULL_BY_ACCOUNT =
									"SELECT DISTINCT a.[EntryId], a.[IsFolder], c.[RawFolderName] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[Account] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] = ? " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ?"; //排除根目錄
	
	/**
	 * Mate-side listing of rows where the given account is the mate, with the owner's folder name
	 * and the owner's UserId. UserId comes through a LEFT JOIN, so it is null when ACCOUNTINFo has
	 * no row. There is no DISTINCT, so each FsEntry2Mate row gives one result row.
	 */
	private final static String FIND_ALL_FROM_OTHERS_SHAREFOLDER_CLIENTSET_IS_NULL_BY_MATEACCOUNT =
									"SELECT a.*, b.[Passwd], c.[RawFolderName], d.[UserId] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[MateAccount] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] is NULL " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN ACCOUNTINFo as d (nolock) " +
									"on d.[Account] = a.[Account]";

	/**
	 * ClientSet-matching twin of the query above; it adds a parameter between the IsFolder flag
	 * and the RootFolderId.
	 */
	private final static String FIND_ALL_FROM_OTHERS_SHAREFOLDER_CLIENTSET_NOT_NULL_BY_MATEACCOUNT =
									"SELECT a.*, b.[Passwd], c.[RawFolderName], d.[UserId] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[MateAccount] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] = ? " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN ACCOUNTINFo as d (nolock) " +
									"on d.[Account] = a.[Account]";
	
	/**
	 * Owner-side ACL listing that also returns the password, NonMemberPrivilege, root id, time and
	 * the owner's own mark (EntryOwnerAccount IS NULL), with the newest folder time first.
	 */
	private final static String FIND_ALL_ACLSHAREFOLDER_CLIENTSET_IS_NULL_BY_ACCOUNT =
									"SELECT DISTINCT a.[EntryId], a.[IsFolder], b.[Passwd], b.[NonMemberPrivilege], c.[RawFolderName], c.[RootFolderId], c.[Time], d.[Marks] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[Account] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] is NULL " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN FsEntryMark AS d (NOLOCK) " +
									"ON d.[IsFolder] = a.[IsFolder] AND d.[Account] = a.[Account] AND d.[EntryId] = a.[EntryId] AND d.[EntryOwnerAccount] IS NULL " +
									"ORDER BY c.[Time] DESC ";

	/**
	 * ClientSet-matching twin of the NULL variant above, with the extra parameter in third
	 * position.
	 */
	private final static String FIND_ALL_ACLSHAREFOLDER_CLIENTSET_NOT_NULL_BY_ACCOUNT =
									"SELECT DISTINCT a.[EntryId], a.[IsFolder], b.[Passwd], b.[NonMemberPrivilege], c.[RawFolderName], c.[RootFolderId], c.[Time], d.[Marks] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[Account] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] = ? " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN FsEntryMark AS d (NOLOCK) " +
									"ON d.[IsFolder] = a.[IsFolder] AND d.[Account] = a.[Account] AND d.[EntryId] = a.[EntryId] AND d.[EntryOwnerAccount] IS NULL " +
									"ORDER BY c.[Time] DESC ";
	
	/**
	 * Mate-side ACL listing. The last placeholder picks the viewer's marks on the owner's folder:
	 * e.EntryOwnerAccount is the owner and e.Account is the viewer.
	 */
	private final static String FIND_ALL_FROM_OTHERS_ACLFOLDER_CLIENTSET_IS_NULL_BY_MATEACCOUNT =
									"SELECT a.*, b.[Passwd], b.[NonMemberPrivilege], c.[RawFolderName], c.[RootFolderId], c.[Time], d.[UserId], e.[Marks] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[MateAccount] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] is NULL " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN ACCOUNTINFo as d (nolock) " +
									"on d.[Account] = a.[Account] " +
									"LEFT JOIN FsEntryMark AS e (NOLOCK) " +
									"ON e.[IsFolder] = a.[IsFolder] AND e.[EntryOwnerAccount] = c.[Account] AND e.[EntryId] = c.[FolderId] AND e.[Account] = ? " +
									"ORDER BY c.[Time] DESC ";

	/**
	 * ClientSet-matching twin of the query above, with the ClientSet value bound third.
	 */
	private final static String FIND_ALL_FROM_OTHERS_ACLFOLDER_CLIENTSET_NOT_NULL_BY_MATEACCOUNT =
									"SELECT a.*, b.[Passwd], b.[NonMemberPrivilege], c.[RawFolderName], c.[RootFolderId], c.[Time], d.[UserId], e.[Marks] " +
									"FROM FsEntry2Mate as a (nolock) " +
									"INNER JOIN DataAccess2FsEntry (nolock) as b " +
									"on a.[MateAccount] = ? and a.[EntryId] = b.[EntryId] and b.[IsFolder] = ? and b.[ClientSet] = ? " +
									"INNER JOIN UserFolderTable as c (nolock) " +
									"on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? " + //排除根目錄
									"LEFT JOIN ACCOUNTINFo as d (nolock) " +
									"on d.[Account] = a.[Account] " +
									"LEFT JOIN FsEntryMark AS e (NOLOCK) " +
									"ON e.[IsFolder] = a.[IsFolder] AND e.[EntryOwnerAccount] = c.[Account] AND e.[EntryId] = c.[FolderId] AND e.[Account] = ? " +
									"ORDER BY c.[Time] DESC ";
	
	/**
	 * Deletes only folder rows (IsFolder = 1) for one mate and one entry; rejectShareFolder runs
	 * it once per id.
	 */
	private final static String REJECT_SHAREFOLDER = "DELETE FROM FsEntry2Mate WHERE MateAccount = ? AND EntryId = ? AND IsFolder = 1";
	
	/**
	 * COUNT returns exactly one row even when no mate exists, in which case member is 0.
	 */
	private final static String GET_SHAREFOLDERCOUNT = "SELECT COUNT(MateAccount) as member FROM FsEntry2Mate WHERE EntryId = ? AND IsFolder = 1";
	
	/**
	 * Per-mate share rows for an owner, with the mate's userid; getAllShareDataAccess wraps it
	 * with SQLUtil.dividSQLRows to page it by EntryId.
	 */
	private final static String SELECT_AccountAllShareDataAcess2FsEntry = 
		"SELECT a.Account, a.EntryId, a.MateAccount, a.Privilege, a.isFolder, b.userid " +
		" FROM FsEntry2Mate as a (nolock) " +
		" Left JOIN ACCOUNTINFo as b (nolock) on a.MateAccount = b.Account " +
		" where a.Account = ? ";
	
	/**
	 * Row count matching the listing above, used as the paging total.
	 */
	private final static String SELECT_TotalAccountAllShareDataAcess2FsEntry = 
		"SELECT count(a.EntryId) as total " +
		" FROM FsEntry2Mate as a (nolock) "+
		" Left JOIN ACCOUNTINFo as b (nolock) on a.MateAccount = b.Account "+
		" WHERE a.Account = ? ";	
	
	/**
	 * Single instance created when the class loads and returned by getInstance.
	 */
	private static FsEntry2MateDAO self = new FsEntry2MateDAO();
	
	/**
	 * Single-folder lookup for an owner acting on its own folder. The LEFT JOINs keep the folder
	 * row even with no mates, no userid and no mark, and the owner's mark is the one whose
	 * EntryOwnerAccount is NULL.
	 */
	private final static String USERFOLDERTABLE_LEFT_JOIN_ACCOUNTINFO =
		"SELECT a.[RawFolderName], a.[RootFolderId], a.[Time], b.[Privilege], c.[userid], d.[Marks] " +
		"FROM UserFolderTable AS a (NOLOCK) " +
		"LEFT JOIN FsEntry2Mate AS b (NOLOCK) ON b.[Account] = a.[Account] AND b.[EntryId] = a.[FolderId] " +
		"LEFT JOIN ACCOUNTINFo AS c (NOLOCK) ON c.[Account] = a.[Account] " +
		"LEFT JOIN FsEntryMark AS d (NOLOCK) ON d.[IsFolder] = 1 AND d.[Account] = a.[Account] AND d.[EntryId] = a.[FolderId] AND d.[EntryOwnerAccount] IS NULL " +
		"WHERE a.[Account] = ? AND a.[FolderId] = ? AND a.[RootFolderId] != ? ";
	
	/**
	 * Variant for an operator who is not the owner: the first parameter is the operator's account,
	 * which picks the marks that operator set on the owner's folder.
	 */
	private final static String USERFOLDERTABLE_LEFT_JOIN_ACCOUNTINFO_NOT_MARK_ENTRYID_OWNER =
		"SELECT a.[RawFolderName], a.[RootFolderId], a.[Time], b.[Privilege], c.[userid], d.[Marks] " +
		"FROM UserFolderTable AS a (NOLOCK) " +
		"LEFT JOIN FsEntry2Mate AS b (NOLOCK) ON b.[Account] = a.[Account] AND b.[EntryId] = a.[FolderId] " +
		"LEFT JOIN ACCOUNTINFo AS c (NOLOCK) ON c.[Account] = a.[Account] " +
		"LEFT JOIN FsEntryMark AS d (NOLOCK) ON d.[IsFolder] = 1 AND d.[EntryOwnerAccount] = a.[Account] AND d.[EntryId] = a.[FolderId] AND d.[Account] = ? " +
		"WHERE a.[Account] = ? AND a.[FolderId] = ? AND a.[RootFolderId] != ? ";
	
	/**
	 * GROUP BY returns each MateAccount once, giving the same set as
	 * FIND_ALL_MATEACCOUNT_BY_ACCOUNT but without the NOLOCK hint.
	 */
	private final static String FIND_ADMIN_MEMBER = "SELECT MateAccount FROM FsEntry2Mate WHERE Account = ? group by MateAccount";
	
	/**
	 * IsFolder is fixed to 1 and Privilege to 255; Anonymous is not listed, so the column takes
	 * its default.
	 */
	private final static String INSERT_FS_ENTRY_2_MATE = "INSERT INTO FsEntry2Mate (Account ,MateAccount ,EntryId ,IsFolder ,Privilege) VALUES (?,?,?,1,255)";
	
	/**
	 * Deletes every row linking the owner and mate pair, whatever the EntryId.
	 */
	private final static String DELETE_FS_ENTRY_2_MATE = "DELETE FsEntry2Mate where Account = ? and MateAccount = ?";
	
	/**
	 * Mate-side folder listing with quota, tree size and expiry time. Unlike the other listings it
	 * applies no ClientSet filter, and the root id -26 is written into the SQL rather than bound.
	 */
	private final static String SELECT_SHARE_FOLDER_FROM_OWNER =
		"SELECT A.[Account] as ownerAccount, " +
		" B.[NonMemberPrivilege], " +
		" (SELECT UserId FROM AccountInfo (NOLOCK) A1 WHERE (A1.Account = A.Account)) as ownerUserId, " +
		" A.[EntryId], C.RawFolderName, C.time, B.FolderQuota, C.Treesize, B.[ExpiredTime] " +
		" FROM FsEntry2Mate as A (NOLOCK) " +
		"\tINNER JOIN DataAccess2FsEntry (NOLOCK) as B ON ( A.[MateAccount] = ? AND A.[EntryId] = B.[EntryId] AND B.[IsFolder] = 1 ) " +
		"\tINNER JOIN UserFolderTable as C (nolock) on C.[Account] = A.[Account] and A.[EntryId] = C.[FolderId] and C.[RootFolderId] <> -26 " +
		" ORDER BY C.[Time] DESC ";
	
	/**
	 * Moves rows whose MateAccount is negative and whose Anonymous matches the bound value onto a
	 * real account.
	 */
	private final static String UPDATE_ANONYMOUS = "UPDATE FsEntry2Mate SET MateAccount = ? WHERE MateAccount < 0 and Anonymous = ? ";
	
	/**
	 * Private, so instances come only from the static self field.
	 */
	private FsEntry2MateDAO() {
		
	}
	
	public static FsEntry2MateDAO getInstance() {
		return self;
	}
	
	public Set<Long> getAllMateAccountByAccount(long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getAllMateAccountByAccount(account ,conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Returns each distinct mate of the owner across all entries, or an empty set (never null)
	 * when the owner has shared nothing.
	 */
	public Set<Long> getAllMateAccountByAccount(long account ,Connection conn) throws SQLException {
		Set<Long> mateAccountSet = new HashSet<Long>();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(FIND_ALL_MATEACCOUNT_BY_ACCOUNT);
			
			stmt.setLong(1 ,account);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// getLong returns 0 for a SQL NULL, so a null MateAccount would appear in the set
				// as 0.
				mateAccountSet.add(new Long(rs.getLong("MateAccount")));
			}
			
			return mateAccountSet;
		}
		finally {
			DBUtils.closeQuietly(stmt ,rs);
		}
	}
	
	public Map<FsEntry ,Set<FsEntry2Mate>> getMates(long account) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getMates(account ,conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Builds a map from each shared entry to the FsEntry2Mate rows of its mates, or an empty map
	 * when the owner has no rows. initMatesMap reads the whole result set before the finally block
	 * closes it.
	 */
	public Map<FsEntry ,Set<FsEntry2Mate>> getMates(long account ,Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<FsEntry ,Set<FsEntry2Mate>> mates = new HashMap<FsEntry ,Set<FsEntry2Mate>>();
		try {		
			stmt = conn.prepareStatement(FIND_MATES_BY_ACCOUNT_ENTRYID);
			stmt.setLong(1, account);
			rs = stmt.executeQuery();
			
			initMatesMap(account, rs, mates);
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return mates;
	}
	
	/**
	 * Reads each row into an FsEntry2Mate that carries the given owner account and files it under
	 * a key built from EntryId and IsFolder. Rows for the same entry share one set only as far as
	 * FsEntry's equals and hashCode treat equal values alike. Privilege is read as an object so
	 * that a NULL column stays null rather than becoming 0.
	 */
	private void initMatesMap(long account, ResultSet rs, Map<FsEntry, Set<FsEntry2Mate>> mates) throws SQLException {
		
		Set<FsEntry2Mate> mateList = null;
		
		while (rs.next()) {
			FsEntry2Mate value = new FsEntry2Mate(account,
												  rs.getLong("MateAccount"),
												  rs.getLong("EntryId"),
												  rs.getBoolean("IsFolder"),
												  (Integer)rs.getObject("Privilege"),
												  rs.getString("Anonymous"));
			
			FsEntry key = new FsEntry(rs.getLong("EntryId"), rs.getBoolean("IsFolder"));
	
			// The first row for an entry creates its set; later rows for that entry add to the
			// same set.
			if (mates.get(key) == null) {
				Set<FsEntry2Mate> mateSet = new HashSet<FsEntry2Mate>();
				mates.put(key, mateSet);
			}
			
			mateList = mates.get(key);			
			mateList.add(value);
			mates.put(key, mateList);
		}
	}
	
	/**
	 * Borrows a connection, runs the set-based reset below on it, and closes it even when the
	 * reset throws.
	 */
	public void resetMates(long entryId, boolean isFolder, long account, Set<Long> mateAccountSet) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			resetMates(entryId, isFolder, account, mateAccountSet, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Replaces an entry's mates with the given accounts: clearMates deletes the old rows first,
	 * then one INSERT per account is batched, storing Privilege and Anonymous as NULL. An empty
	 * set leaves the entry with no mates. Nothing here commits, so whether the delete and the
	 * inserts land together depends on the connection's commit mode.
	 */
	public void resetMates(long entryId, boolean isFolder, long account, Set<Long> mateAccountSet, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			clearMates(entryId, isFolder, account, conn);
			
			stmt = conn.prepareStatement(SAVE);
	
			// A null element in the set would throw when fillSaveStatement unboxes it for setLong.
			for (Long mateAccount: mateAccountSet) {
				fillSaveStatement(entryId, isFolder, account, stmt, mateAccount);
				stmt.addBatch();
			}
			
			stmt.executeBatch();
		}
		finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	public void resetMates(long entryId, boolean isFolder, long account, Map<Long ,Integer> mateAccounts) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			resetMates(entryId, isFolder, account, mateAccounts, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Same delete-then-insert as the set overload, but each map value becomes that mate's
	 * Privilege. Every value must be non-null because fillSaveStatement binds it with setInt,
	 * which unboxes. Example: {7→1, 9→255} deletes the old rows and inserts two rows with
	 * Privilege 1 and 255.
	 */
	public void resetMates(long entryId, boolean isFolder, long account, Map<Long ,Integer> mateAccounts, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			clearMates(entryId, isFolder, account, conn);
			
			stmt = conn.prepareStatement(SAVE); 
	
			Iterator<Long> itm = mateAccounts.keySet().iterator();
			while (itm.hasNext()) {
				Long mateAccount = itm.next();
				
				fillSaveStatement(entryId, isFolder, account, stmt, mateAccount ,mateAccounts.get(mateAccount));
				stmt.addBatch();
			}
			
			stmt.executeBatch();
		}
		finally {
			DBUtils.closeQuietly(stmt);
		}
	}	
	
	/**
	 * The parameter order here is account, entryId, isFolder, unlike the overloads above, which
	 * start with entryId; swapping the two longs still compiles.
	 */
	public void resetMates(long account, long entryId, boolean isFolder, List<FsEntry2Mate> mateList) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			
			resetMates(account, entryId, isFolder, mateList, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	

	/**
	 * Replaces the entry's mates with the list's rows. Each row copies the mate account, privilege
	 * and anonymous value from a list item, while the owner account, entry id and folder flag come
	 * from the arguments. Duplicate mates in the list produce duplicate insert statements.
	 */
	public void resetMates(long account, long entryId, boolean isFolder, List<FsEntry2Mate> mateList, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			clearMates(entryId, isFolder, account, conn);
			
			stmt = conn.prepareStatement(SAVE); 
	
			for (FsEntry2Mate mate: mateList) {
				int i = 0;
				stmt.setLong(++i, account);
				stmt.setLong(++i, mate.getMateAccount());
				stmt.setLong(++i, entryId);
				stmt.setBoolean(++i, isFolder);
				stmt.setInt(++i, mate.getPrivilege());
				stmt.setString(++i, mate.getAnonymous());
				stmt.addBatch();
			}
			
			stmt.executeBatch();
		}
		finally {
			DBUtils.closeQuietly(stmt);
		}
	}	
	
	/**
	 * Deletes the rows for one owner entry on the caller's connection and does not return the row
	 * count.
	 */
	public void clearMates(long entryId, boolean isFolder, long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(CLEAR_ENTRY_ASSOCIATED);
			fillClearEntryAssociatedStatement(entryId, isFolder, account, stmt);
			stmt.executeUpdate();	
		}
		finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Binds in CLEAR_ENTRY_ASSOCIATED order (account, entry id, folder flag), although the method
	 * receives its arguments in a different order.
	 */
	private void fillClearEntryAssociatedStatement(long entryId, boolean isFolder, long account, PreparedStatement stmt) throws SQLException {
		int i = 0;
		stmt.setLong(++i, account);
		stmt.setLong(++i, entryId);
		stmt.setBoolean(++i, isFolder);
	}
	
	/**
	 * Binds SAVE for a mate with no privilege; both trailing columns get SQL NULL.
	 */
	private void fillSaveStatement(long entryId, boolean isFolder, long account, PreparedStatement stmt, Long mateAccount) throws SQLException {
		int i = 0;
		stmt.setLong(++i, account);
		stmt.setLong(++i, mateAccount);
		stmt.setLong(++i, entryId);
		stmt.setBoolean(++i, isFolder);
		stmt.setNull(++i, Types.INTEGER);
		stmt.setNull(++i, Types.INTEGER);
	}

	/**
	 * Binds SAVE with an explicit privilege; a null Integer throws NullPointerException when it is
	 * unboxed for setInt.
	 */
	private void fillSaveStatement(long entryId, boolean isFolder, long account, PreparedStatement stmt, Long mateAccount, Integer privilege) throws SQLException {
		int i = 0;
		stmt.setLong(++i, account);
		stmt.setLong(++i, mateAccount);
		stmt.setLong(++i, entryId);
		stmt.setBoolean(++i, isFolder);
		stmt.setInt(++i, privilege);
		stmt.setNull(++i, Types.INTEGER);
	}

	
	//share folder
	//list ClientSet is null and not null all share Folder
	public ArrayList<ListSharing> getAllShareFolder(long account, String userId, String clientSet) throws SQLException {
		// Borrows a connection for the overload below and closes it in finally, so the returned
		// list has already been fully read.
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getAllShareFolder(account, userId, clientSet, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Lists the owner's shared folders as ListSharing objects that carry the caller's userId and
	 * have password access false, with no time, privilege or mark. A null clientSet selects the
	 * query that matches a NULL ClientSet; any other value, including an empty string, selects the
	 * equality query.
	 */
	public ArrayList<ListSharing> getAllShareFolder(long account, String userId, String clientSet, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ListSharing> list = new ArrayList<ListSharing>();
		try {
			// Bound into the RootFolderId != ? condition, so folders whose RootFolderId is -26 are
			// left out of the listing.
			final long rootFolderId = -26;

			if (null == clientSet) {
				stmt = conn.prepareStatement(FIND_ALL_SHAREFOLDER_CLIENTSET_IS_NULL_BY_ACCOUNT);
			} else {
				stmt = conn.prepareStatement(FIND_ALL_SHAREFOLDER_CLIENTSET_NOT_NULL_BY_ACCOUNT);
			}

			// Parameter positions shift with clientSet. With null the bindings are account(1),
			// true(2), account(3), -26(4); with a value they are account(1), true(2),
			// clientSet(3), account(4), -26(5).
			int i = 0;
			stmt.setLong(++i, account);
			// true binds b.IsFolder, so only folder rows of DataAccess2FsEntry join.
			stmt.setBoolean(++i, true);
			if (null != clientSet) {
				stmt.setString(++i, clientSet);
			}
			stmt.setLong(++i, account);
			stmt.setLong(++i, rootFolderId); //排除根目錄

			rs = stmt.executeQuery();

			//初始化清單
			while (rs.next()) {
				list.add(
					new ListSharing(userId, account, rs.getLong("EntryId"), rs.getBoolean("IsFolder"), false,
									rs.getString("RawFolderName")
					)
				);
			}
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return list;
	}
	
	public ArrayList<ListSharing> getAllACLShareFolder(long account, String userId, String clientSet) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getAllACLShareFolder(account, userId, clientSet, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	/**
	 * Owner-side ACL listing with the same branching and binding as getAllShareFolder. Each
	 * ListSharing also gets the time, password flag, NonMemberPrivilege, RootFolderId and the
	 * owner's mark, kept in the query's newest-first order.
	 */
	public ArrayList<ListSharing> getAllACLShareFolder(long account, String userId, String clientSet, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ListSharing> list = new ArrayList<ListSharing>();
		try {
			final long rootFolderId = -26;

			if (null == clientSet) {
				stmt = conn.prepareStatement(FIND_ALL_ACLSHAREFOLDER_CLIENTSET_IS_NULL_BY_ACCOUNT);
			} else {
				stmt = conn.prepareStatement(FIND_ALL_ACLSHAREFOLDER_CLIENTSET_NOT_NULL_BY_ACCOUNT);
			}

			int i = 0;
			stmt.setLong(++i, account);
			stmt.setBoolean(++i, true);
			if (null != clientSet) {
				stmt.setString(++i, clientSet);
			}
			stmt.setLong(++i, account);
			stmt.setLong(++i, rootFolderId); //排除根目錄

			rs = stmt.executeQuery();

			//初始化清單
			while (rs.next()) {
				// Password access is true when Passwd is not null, empty or whitespace-only, so "
				// " gives false. NonMemberPrivilege and RootFolderId are read as objects so that
				// NULL stays null, and the casts need the driver to return Integer and Long.
				list.add(
					new ListSharing(userId, account, rs.getLong("EntryId"), rs.getBoolean("IsFolder"),
									rs.getTimestamp("Time"), (!StringUtils.isBlank(rs.getString("Passwd"))), rs.getString("RawFolderName"),
									255, //所有者自動 255
									(Integer) rs.getObject("NonMemberPrivilege"), (Long) rs.getObject("RootFolderId"),
									rs.getString("Marks")
					)
				);
			}
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return list;
	}
	
	
	//show the share files from other's users
	public ArrayList<ListSharing> getAllFromOthersShareFolder(long mateAccount, String clientSet) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getAllFromOthersShareFolder(mateAccount, clientSet, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Lists folders that others share with mateAccount. The owner account and UserId come from
	 * each row, and UserId may be null because of the LEFT JOIN. Three or four parameters are
	 * bound: mateAccount, true, clientSet when given, then -26.
	 */
	public ArrayList<ListSharing> getAllFromOthersShareFolder(long mateAccount, String clientSet, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ListSharing> list = new ArrayList<ListSharing>();
		try {
			final long rootFolderId = -26;

			if (null == clientSet) {
				stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_SHAREFOLDER_CLIENTSET_IS_NULL_BY_MATEACCOUNT);
			} else {
				stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_SHAREFOLDER_CLIENTSET_NOT_NULL_BY_MATEACCOUNT);
			}

			int i = 0;
			stmt.setLong(++i, mateAccount);
			stmt.setBoolean(++i, true);
			if (null != clientSet) {
				stmt.setString(++i, clientSet);
			}
			// Without clientSet this is parameter 3; with it, parameter 4.
			stmt.setLong(++i, rootFolderId); //排除根目錄

			rs = stmt.executeQuery();

			//初始化清單
			while (rs.next()) {
				// Privilege, time and mark are not read here, and the six-argument constructor
				// leaves them null.
				list.add(
						new ListSharing(rs.getString("UserId"), rs.getLong("Account"), rs.getLong("EntryId"), rs.getBoolean("IsFolder"),
										(!StringUtils.isBlank(rs.getString("Passwd"))), rs.getString("RawFolderName")
						)
				);
			}
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return list;
	}
	
	
	public ArrayList<ListSharing> getAllFromOthersACLFolder(long mateAccount, String clientSet) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getAllFromOthersACLFolder(mateAccount, clientSet, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	/**
	 * Mate-side ACL listing. Like getAllFromOthersShareFolder, but it also reads the privilege
	 * from the mate's own FsEntry2Mate row, plus NonMemberPrivilege, the root id, the time and the
	 * viewer's mark.
	 */
	public ArrayList<ListSharing> getAllFromOthersACLFolder(long mateAccount, String clientSet, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ListSharing> list = new ArrayList<ListSharing>();
		try {
			final long rootFolderId = -26;

			if (null == clientSet) {
				stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_ACLFOLDER_CLIENTSET_IS_NULL_BY_MATEACCOUNT);
			} else {
				stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_ACLFOLDER_CLIENTSET_NOT_NULL_BY_MATEACCOUNT);
			}

			int i = 0;
			stmt.setLong(++i, mateAccount);
			stmt.setBoolean(++i, true);
			if (null != clientSet) {
				stmt.setString(++i, clientSet);
			}
			stmt.setLong(++i, rootFolderId); //排除根目錄
			// The last placeholder is e.Account in the mark join, so mateAccount is bound twice
			// and the returned marks are the mate's own. Example with clientSet "x":
			// mateAccount(1), true(2), "x"(3), -26(4), mateAccount(5).
			stmt.setLong(++i, mateAccount);

			rs = stmt.executeQuery();

			//初始化清單
			while (rs.next()) {
				list.add(
						new ListSharing(rs.getString("UserId"), rs.getLong("Account"), rs.getLong("EntryId"), rs.getBoolean("IsFolder"),
								rs.getTimestamp("Time"), (!StringUtils.isBlank(rs.getString("Passwd"))), rs.getString("RawFolderName"),
								(Integer) rs.getObject("Privilege"), (Integer) rs.getObject("NonMemberPrivilege"), 
								(Long) rs.getObject("RootFolderId"), rs.getString("Marks")
						)
				);
			}
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return list;
	}
	
	
	//reject share folder
	public int rejectShareFolder(long mateAccount, String[] entry) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return rejectShareFolder(mateAccount, entry, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Deletes the mate's folder rows for each id in entry, sending them in batches of 100. Each id
	 * must parse as a long; otherwise NumberFormatException stops the loop after any earlier
	 * batches have already run. Returns 1 whenever no exception is thrown, and an empty array runs
	 * nothing and still returns 1.
	 */
	public int rejectShareFolder(long mateAccount, String[] entry, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		
		try {
			stmt = conn.prepareStatement(REJECT_SHAREFOLDER);
			
			long count = 0;
			
			for(String id : entry) {
				int i = 0;
				stmt.setLong(++i, mateAccount);
				stmt.setLong(++i, Long.parseLong(id));
				stmt.addBatch();
				count++;
				
				// Example: 250 ids run three batches of 100, 100 and 50, the last one sent after
				// the loop ends.
				if(count >= 100) {
					checkBatchUpdate(stmt.executeBatch());
					count = 0;
				}
			}
			
			if(count > 0) {
				checkBatchUpdate(stmt.executeBatch());
			}
			
			return 1;
		}
		finally {
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Throws when any statement in the batch reports 0 rows deleted, meaning the mate had no
	 * folder row for that id. Batches already executed are not undone here. Any other count
	 * passes, including a negative status code a driver may report.
	 */
	private static void checkBatchUpdate(int[] excute) throws SQLException {
		for (int result : excute) {
			if (result == 0) {
				throw new SQLException("delete shareFolder fail");
			}
		}
	}
	
	//count the mates of each shared folder
	public Map<String ,Integer> getEntryIdCount(String[] entry) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getEntryIdCount(entry, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Maps each id string to its mate count from FsEntry2Mate folder rows, re-executing the same
	 * statement for each id. Because COUNT yields one row per query, every parsed id gets an
	 * entry, 0 when the folder is not shared. Keys keep the original string, so "07" and "7"
	 * become separate keys with the same count.
	 */
	public Map<String ,Integer> getEntryIdCount(String[] entry, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<String ,Integer> list = new HashMap<String ,Integer>();
		
		try {
			stmt = conn.prepareStatement(GET_SHAREFOLDERCOUNT);
			for(String id : entry) {
				int i = 0;
				stmt.setLong(++i, Long.parseLong(id));
				
				rs = stmt.executeQuery();
				
				//初始化清單
				while (rs.next()) {
					list.put(
							id, rs.getInt("member")
					);
				}
			}
		}
		finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		
		return list;
	}
	
	//分享集中站資訊
	public ListSharing getBulletinSharingOthers(long account, long entryId, long operateAccount) throws SQLException {
		Connection conn = null;
		
		try {
			conn = ConnectionUtil.getConnection();
			return getBulletinSharingOthers(account, entryId, operateAccount, conn);
		}
		finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Builds a ListSharing for one of the owner's folders as operateAccount sees it. Returns null
	 * when the folder is missing or its RootFolderId is -26. When the operator is the owner, the
	 * mark with no EntryOwnerAccount is read; otherwise the operator's own mark on that folder is
	 * read.
	 */
	public ListSharing getBulletinSharingOthers(long account, long entryId, long operateAccount, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try {
			final long rootFolderId = -26;
			// This flag chooses both the SQL and whether an extra first parameter is bound.
			final boolean isOwnerOperator = (account == operateAccount);
			
			if(isOwnerOperator) {
				stmt = conn.prepareStatement(USERFOLDERTABLE_LEFT_JOIN_ACCOUNTINFO);
			}
			else {
				stmt = conn.prepareStatement(USERFOLDERTABLE_LEFT_JOIN_ACCOUNTINFO_NOT_MARK_ENTRYID_OWNER);
			}

			int i = 0;
			// 需要標記資料者所有
			if(!isOwnerOperator) {
				stmt.setLong(++i, operateAccount);
			}
			
			// 取得所資料所有者 Account FolderId RootFolderId 資訊
			stmt.setLong(++i, account);
			stmt.setLong(++i, entryId);
			stmt.setLong(++i, rootFolderId); //排除根目錄

			rset = stmt.executeQuery();
			
			// Only the first row is used. The LEFT JOIN to FsEntry2Mate yields one row per mate,
			// so with several mates Privilege comes from whichever row the database returns first;
			// with no mates, Privilege is null.
			if(!rset.next()) {
				return null;
			}
		
			// isFolder is forced to true and password access to false; these queries do not select
			// NonMemberPrivilege, so it is passed as null.
			return new ListSharing(rset.getString("UserId"), account, entryId, true,
					rset.getTimestamp("Time"), false,
					rset.getString("RawFolderName"),
					(Integer) rset.getObject("Privilege"),
					null, 
					(Long) rset.getObject("RootFolderId"), rset.getString("Marks")
			);
			
		}finally {
			DBUtils.closeQuietly(stmt, rset);
		}
	}
	
	/**
	 * Value object for one shared entry in these listings. Fields are package-private, and apart
	 * from userId and marks they are set only in the constructors. Both shorter constructors
	 * delegate to the full one and leave time, nonMemberPrivilege and marks null.
	 */
	public static class ListSharing {
		String userId;
		long account;
		long entryId;
		boolean isFolder;
		Date time;
		/**
		 * True when the joined DataAccess2FsEntry row has a non-blank Passwd; listings that do not
		 * read Passwd set it to false.
		 */
		boolean isPasswordAccess;
		String rawFolderName;
		
		/**
		 * Null when built by the six-argument constructor; getAllACLShareFolder sets 255 for the
		 * owner.
		 */
		Integer privilege;
		// 共同分享資料夾權限
		Integer nonMemberPrivilege;
		Long rootFolderId;
		// 標記
		String marks;

		public ListSharing(String userId, long account, long entryId, boolean isFolder, boolean isPasswordAccess,
				String rawFolderName) {
			this(userId, account, entryId, isFolder,
					null, isPasswordAccess, rawFolderName, null,
					null, null, null);
		}

		public ListSharing(String userId, long account, long entryId, boolean isFolder, boolean isPasswordAccess,
				String rawFolderName, Integer privilege, Long rootFolderId) {
			this(userId, account, entryId, isFolder,
					null, isPasswordAccess, rawFolderName, privilege,
					null, rootFolderId, null);
		}

		public ListSharing(String userId, long account, long entryId, boolean isFolder, Date time,
				boolean isPasswordAccess, String rawFolderName, Integer privilege,
				Integer nonMemberPrivilege, Long rootFolderId, String marks) {
			
			this.userId = userId;
			this.account = account;
			this.entryId = entryId;
			this.isFolder = isFolder;
			this.time = time;
			this.isPasswordAccess = isPasswordAccess;
			this.rawFolderName = rawFolderName;

			this.privilege = privilege;
			this.nonMemberPrivilege = nonMemberPrivilege;
			this.rootFolderId = rootFolderId;
			this.marks = marks;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserId() {
			return userId;
		}

		public long getAccount() {
			return account;
		}

		public long getEntryId() {
			return entryId;
		}

		public boolean isFolder() {
			return isFolder;
		}

		public Date getTime() {
			return time;
		}

		public boolean isPasswordAccess() {
			return isPasswordAccess;
		}

		public String getRawFolderName() {
			return rawFolderName;
		}

		public Integer getPrivilege() {
			return privilege;
		}

		public Integer getNonMemberPrivilege() {
			return nonMemberPrivilege;
		}

		public Long getRootFolderId() {
			return rootFolderId;
		}

		public String getMarks() {
			return marks;
		}

		public void setMarks(String marks) {
			this.marks = marks;
		}

	}
	
	
	/**
	 * get data (account-folderId-mateAccount) list for all share folder
	 */
	public static List<FsEntry2MateAccountInfoData> getAllShareDataAccess(int account, int startRow, int endRow, boolean desc, Connection conn) throws SQLException {
		// The owner account is bound as parameter 1 and startRow and endRow as 2 and 3, so the SQL
		// from SQLUtil.dividSQLRows must add exactly two placeholders after the owner's. That call
		// receives desc together with the EntryId sort column.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<FsEntry2MateAccountInfoData> list = new ArrayList<FsEntry2MateAccountInfoData>();
		try {
						
			int i = 0;
			stmt = conn.prepareStatement(SQLUtil.dividSQLRows(SELECT_AccountAllShareDataAcess2FsEntry, "EntryId", desc));
			stmt.setLong(++i, account);
			stmt.setLong(++i, startRow);
			stmt.setLong(++i, endRow);
			rset = stmt.executeQuery();
				
			while (rset.next()) {
				// A NULL Privilege becomes 0 here, unlike the ListSharing paths, which keep it
				// null.
				int privilege = rset.getObject("Privilege") == null ? 0 : (Integer) rset.getObject("Privilege");
				FsEntry2MateAccountInfoData data = new FsEntry2MateAccountInfoData(rset.getLong("Account"), 
													rset.getLong("EntryId"), 
													rset.getLong("MateAccount"), 
													rset.getBoolean("IsFolder"),
													privilege, 
													rset.getString("userid") );
				list.add(data);
			}
				
		} catch (SQLException e) {
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
		return list;
	}

	
	/**
	 * Returns the number of FsEntry2Mate rows for the owner, 0 when there are none; it is static
	 * and, like getAllShareDataAccess, needs a caller's connection.
	 */
	public static int getTotalAllShareDataAccess(long account, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		int total = 0;
		try {
						
			int i = 0;
			stmt = conn.prepareStatement(SELECT_TotalAccountAllShareDataAcess2FsEntry);
			stmt.setLong(++i, account);
			rset = stmt.executeQuery();
				
			if (rset.next()) {				
				total = rset.getInt("total");
			}
				
		} catch (SQLException e) {
			throw e;
		} finally {
			DBUtils.close(stmt, rset);
		}
		return total;
	}
	

	/**
	 * 尋找分享給哪些 User
	 */
	public Set<Long> findFsEntryMates(final long account, final long folderId)
			throws SQLException {
		// The connection is obtained before the try, so if getConnection throws there is nothing
		// to close.
		final Connection conn = ConnectionUtil.getConnection();
		try {
			return findFsEntryMates(account, folderId, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	} // end findFsEntryMates

	/**
	 * 尋找分享給哪些 User
	 */
	public Set<Long> findFsEntryMates(final long account, final long folderId,
			final Connection conn)
			throws SQLException {

		// Collects the mates of one folder only (IsFolder = 1), or an empty set when the folder is
		// not shared.
		final Set<Long> mateSet = new HashSet<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = conn
					.prepareStatement("SELECT MateAccount FROM FsEntry2Mate WHERE Account = ? AND EntryId = ? AND IsFolder = 1");
			int i = 0;
			stmt.setLong(++i, account);
			stmt.setLong(++i, folderId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				final long mateAccount = rs.getLong(1);
				mateSet.add(new Long(mateAccount));
			}

		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return mateSet;
	} // end findFsEntryMates
	
	public Set<Long> findAdminMember(final long account)
			throws SQLException {
		final Connection conn = ConnectionUtil.getConnection();
		try {
			return findAdminMember(account, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Gives the same result as getAllMateAccountByAccount: each distinct mate across all of the
	 * owner's entries, as a set.
	 */
	public Set<Long> findAdminMember(final long account,
			final Connection conn)
			throws SQLException {

		final Set<Long> mateSet = new HashSet<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			stmt = conn
					.prepareStatement(FIND_ADMIN_MEMBER);
			int i = 0;
			stmt.setLong(++i, account);

			rs = stmt.executeQuery();
			while (rs.next()) {
				final long mateAccount = rs.getLong(1);
				mateSet.add(new Long(mateAccount));
			}

		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
		return mateSet;
	}

	public void saveFsEntry2Mate(final long account, final long mateAccount,
			final long entryId)
			throws SQLException {

		final Connection conn = ConnectionUtil.getConnection();
		try {
			saveFsEntry2Mate(account, mateAccount, entryId, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * 將 FsEntry2Mate 對照表寫入分享給哪些 User
	 */
	public void saveFsEntry2Mate(final long account, final long mateAccount,
			final long entryId,
			final Connection conn)
			throws SQLException {

		// Inserts one folder row with Privilege 255 on the caller's connection; nothing here looks
		// for an existing row first, so a repeated call depends on the table's constraints.
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement(INSERT_FS_ENTRY_2_MATE);
			int i = 0;
			stmt.setLong(++i, account);
			stmt.setLong(++i, mateAccount);
			stmt.setLong(++i, entryId);
			stmt.executeUpdate();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	/**
	 * 刪除共同管理者 ACCOUNT-MATE 間的關聯資訊
	 */
	public void deleteFsEntry2Mate(final long account,
			final List<Long> unexistAccounts)
			throws SQLException {

		final Connection conn = ConnectionUtil.getConnection();
		try {
			deleteFsEntry2Mate(account, unexistAccounts, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * 刪除共同管理者 ACCOUNT-MATE 間的關聯資訊
	 */
	public void deleteFsEntry2Mate(final long account,
			final List<Long> unexistAccounts,
			final Connection conn)
			throws SQLException {

		// Auto-commit is switched off before the batch, and commit runs only after executeBatch
		// returns. If the batch throws, nothing is committed or rolled back here, and in both
		// cases the connection stays in manual-commit mode.
		conn.setAutoCommit(false);
		PreparedStatement stmt = null;
		try {
			stmt = conn
					.prepareStatement(DELETE_FS_ENTRY_2_MATE);
			// Each listed mate removes all rows between the owner and that mate, and an empty list
			// sends an empty batch.
			for (final Long unexistAccount : unexistAccounts) {
				int i = 0;
				stmt.setLong(++i, account);
				stmt.setLong(++i, unexistAccount);
				stmt.addBatch();
			}
			stmt.executeBatch();
			conn.commit();
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}

	/**
	 * 用於取得共用檔案給 User
	 *
	 * @param mateAccount
	 * @param unit
	 */
	public List<UserAccessShareFolderData> getAllSharefolderFromOwner(
			long mateAccount, int unit) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getAllSharefolderFromOwner(mateAccount, unit, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}

	}

	/**
	 * 用於取得共用檔案給 User
	 *
	 * @param mateAccount
	 * @param unit
	 * @param conn
	 */
	public List<UserAccessShareFolderData> getAllSharefolderFromOwner(
			long mateAccount, int unit, Connection conn) throws SQLException {
		// Lists folders shared with mateAccount, with the owner's UserId from a scalar subquery.
		// Quota and tree size are divided by ToolsHelper.convertUnit(unit), and a NULL FolderQuota
		// or Treesize reads as 0 and gives 0.0.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		List<UserAccessShareFolderData> data = new ArrayList<UserAccessShareFolderData>();
		try {

			int i = 0;
			stmt = conn
					.prepareStatement(SELECT_SHARE_FOLDER_FROM_OWNER);
			stmt.setLong(++i, mateAccount);
			rset = stmt.executeQuery();
			
			// Computed once before the loop, so every row divides by the same value.
			double _unit = ToolsHelper.convertUnit(unit);
			while (rset.next()) {
				data.add(new UserAccessShareFolderData(rset.getString("ownerUserId"), 
						Long.valueOf(rset.getLong("EntryId")), 
						rset.getString("RawFolderName"), 
						rset.getTimestamp("ExpiredTime"), 
						(rset.getLong("FolderQuota") / _unit), 
						(rset.getLong("Treesize") / _unit) ));
			}

		} finally {
			DBUtils.closeQuietly(stmt, rset);
		}
		return data;
	}

	/**
	 * 更新共同編輯資料由無名稱更新到與 Account 連結
	 *
	 * @param mateAccount
	 * @param userId
	 */
	public void updateAnonymous(long mateAccount, String userId) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			updateAnonymous(mateAccount, userId, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * 更新共同編輯資料由無名稱更新到與 Account 連結
	 *
	 * @param mateAccount
	 * @param userId
	 * @param conn
	 */
	public void updateAnonymous(long mateAccount, String userId, Connection conn) throws SQLException {
		// Sets MateAccount to the given account on every row whose MateAccount is negative and
		// whose Anonymous equals userId. This changes all matching rows for every owner and
		// returns no count.
		PreparedStatement stmt = null;

		try {

			int i = 0;
			stmt = conn
					.prepareStatement(UPDATE_ANONYMOUS);
			stmt.setLong(++i, mateAccount);
			stmt.setString(++i, userId);

			stmt.executeUpdate();
			
		} finally {
			DBUtils.closeQuietly(stmt);
		}
	}
} // end FsEntry2MateDAO
