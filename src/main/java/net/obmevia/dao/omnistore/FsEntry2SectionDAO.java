/*
 * Stores and reads the links between file-system entries and sections in the FsEntry2Section table
 * through plain JDBC. A write replaces one entry's links by deleting its rows for one account and
 * then batch-inserting the new ones. A read either groups link rows into maps keyed by entry, or
 * joins the links with the access, folder and mark tables to build ListSharing rows. Each query
 * has two overloads: one uses a Connection owned by the caller and leaves it open, the other gets
 * one from ConnectionUtil, delegates, and closes it in a finally block. Statements and result sets
 * are closed through DBUtils in finally blocks.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.obmevia.dao.omnistore.FsEntry2MateDAO.ListSharing;
import net.obmevia.dao.omnistore.modal.FsEntry2Mate.FsEntry;
import net.obmevia.dao.omnistore.modal.FsEntry2SectionModel;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and SQL constants, so calls share no state except the Connection that
 * is passed in.
 */
public class FsEntry2SectionDAO {

    /**
     * Removes every section link of one entry for one account; resetSections runs it before
     * inserting the new rows.
     */
    private static final String CLEAR_ENTRY_ASSOCIATED = "DELETE FROM FsEntry2Section "
            + "WHERE Account = ? AND EntryId = ? AND IsFolder = ?";
    private static final String SAVE = "INSERT INTO FsEntry2Section (Account ,SectionId "
            + ",EntryId ,IsFolder, Privilege) VALUES (?,?,?,?,?)";
    /**
     * WITH (NOLOCK) is a SQL Server table hint that reads without taking shared locks; the same
     * hint appears in every read query here.
     */
    private static final String FIND_SECTIONS_BY_ACCOUNT = "SELECT SectionId, EntryId, IsFolder, Privilege FROM FsEntry2Section WITH (NOLOCK) WHERE Account = ?";
    private static final String FIND_SECTIONS_BY_ENTRY = "SELECT  Account, SectionId, Privilege "
            + "FROM FsEntry2Section WITH (NOLOCK) WHERE EntryId = ? AND IsFolder = ?";


    /**
     * Gets the account's own folders that have section links. The parameters are the account, the
     * IsFolder flag, the account again, and a RootFolderId to exclude. Marks come from a LEFT
     * JOIN, so a folder with no mark row still appears with Marks null. The ClientSet test is
     * written as IS NULL here and as = ? in the next query, because an = comparison with NULL
     * matches no row in SQL.
     */
    private static final String FIND_ALL_ACLSHAREFOLDER_FORSECTION_CLIENTSET_IS_NULL_BY_ACCOUNT = "SELECT DISTINCT a.[EntryId], a.[IsFolder], b.[Passwd], b.[NonMemberPrivilege], "
            + "c.[RawFolderName], c.[RootFolderId], c.[Time], d.[Marks] FROM FsEntry2Section as a (NOLOCK) "
            + "INNER JOIN DataAccess2FsEntry (NOLOCK) as b on a.[Account] = ? and a.[EntryId] = b.[EntryId] and "
            + "b.[IsFolder] = ? and b.[ClientSet] is NULL "
            + "INNER JOIN UserFolderTable as c (NOLOCK) on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? "
            + "LEFT JOIN FsEntryMark AS d (NOLOCK) ON d.[IsFolder] = a.[IsFolder] AND d.[Account] = a.[Account] "
            + "AND d.[EntryId] = a.[EntryId] AND d.[EntryOwnerAccount] IS NULL ORDER BY c.[Time] DESC ";
    /**
     * Same as the query above, but ClientSet is bound as the third parameter, which moves the
     * second account and the excluded root id to positions four and five.
     */
    private static final String FIND_ALL_ACLSHAREFOLDER_FORSECTION_CLIENTSET_NOT_NULL_BY_ACCOUNT = "SELECT DISTINCT a.[EntryId], a.[IsFolder], b.[Passwd], b.[NonMemberPrivilege], "
            + "c.[RawFolderName], c.[RootFolderId], c.[Time], d.[Marks] FROM FsEntry2Section as a (NOLOCK) "
            + "INNER JOIN DataAccess2FsEntry (NOLOCK) as b on a.[Account] = ? and a.[EntryId] = b.[EntryId] and "
            + "b.[IsFolder] = ? and b.[ClientSet] = ? "
            + "INNER JOIN UserFolderTable as c (NOLOCK) on c.[Account] = ? and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? "
            + "LEFT JOIN FsEntryMark AS d (NOLOCK) ON d.[IsFolder] = a.[IsFolder] AND d.[Account] = a.[Account] "
            + "AND d.[EntryId] = a.[EntryId] AND d.[EntryOwnerAccount] IS NULL ORDER BY c.[Time] DESC ";

    /**
     * Gets folders owned by other accounts that are linked to one section. a.* supplies the owner
     * Account and the link Privilege, and UserFolderTable is joined on that owner. The mark join
     * matches the requesting account as e.Account and the owner as EntryOwnerAccount. The
     * parameters are the section id, the IsFolder flag, the root id to exclude, and the requesting
     * account.
     */
    private static final String FIND_ALL_FROM_OTHERS_ACLFOLDER_FORSECTION_CLIENTSET_IS_NULL_BY_MATEACCOUNT = "SELECT a.*, b.[Passwd], b.[NonMemberPrivilege], "
            + "c.[RawFolderName], c.[RootFolderId], c.[Time], e.[Marks] FROM FsEntry2Section as a (NOLOCK) "
            + "INNER JOIN DataAccess2FsEntry (NOLOCK) as b on a.[SectionId] = ? and a.[EntryId] = b.[EntryId] and "
            + "b.[IsFolder] = ? and b.[ClientSet] is NULL "
            + "INNER JOIN UserFolderTable as c (NOLOCK) on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? "
            + "LEFT JOIN FsEntryMark AS e (NOLOCK) ON e.[IsFolder] = a.[IsFolder] AND e.[EntryOwnerAccount] = c.[Account] AND "
            + "e.[EntryId] = c.[FolderId] AND e.[Account] = ? ORDER BY c.[Time] DESC ";
    /**
     * Variant with ClientSet = ? as the third parameter, which shifts the excluded root id and the
     * requesting account to positions four and five.
     */
    private static final String FIND_ALL_FROM_OTHERS_ACLFOLDER_FORSECTION_CLIENTSET_NOT_NULL_BY_MATEACCOUNT = "SELECT a.*, b.[Passwd], b.[NonMemberPrivilege], "
            + "c.[RawFolderName], c.[RootFolderId], c.[Time], e.[Marks] FROM FsEntry2Section as a (NOLOCK) "
            + "INNER JOIN DataAccess2FsEntry (NOLOCK) as b on a.[SectionId] = ? and a.[EntryId] = b.[EntryId] and "
            + "b.[IsFolder] = ? and b.[ClientSet] = ? "
            + "INNER JOIN UserFolderTable as c (NOLOCK) on c.[Account] = a.[Account] and a.[EntryId] = c.[FolderId] and c.[RootFolderId] != ? "
            + "LEFT JOIN FsEntryMark AS e (NOLOCK) ON e.[IsFolder] = a.[IsFolder] AND e.[EntryOwnerAccount] = c.[Account] AND "
            + "e.[EntryId] = c.[FolderId] AND e.[Account] = ? ORDER BY c.[Time] DESC ";

    /**
     * Runs the delete on the caller's connection and leaves commit to the caller; deleting zero
     * rows is not an error, and the update count is ignored.
     */
    public static void clearSections(long entryId, boolean isFolder, long account,
            Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(CLEAR_ENTRY_ASSOCIATED);
            // i is pre-incremented, so the first bind uses index 1, which matches JDBC's 1-based
            // parameter indexes.
            int i = 0;
            stmt.setLong(++i, account);
            stmt.setLong(++i, entryId);
            stmt.setBoolean(++i, isFolder);
            stmt.executeUpdate();
        } finally {
            DBUtils.closeQuietly(stmt);
        }
    }

    /**
     * Replaces every link of one entry for one account with the keys of sectionIds, each stored
     * with its mapped privilege.
     */
    public static void resetSections(long entryId, boolean isFolder, long account,
            Map<String, Integer> sectionIds, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        try {
            // The delete runs first, so an empty map leaves the entry with no links for this
            // account. Whether the delete and the inserts commit together depends on the
            // auto-commit setting of conn, which this method never changes.
            clearSections(entryId, isFolder, account, conn);
            stmt = conn.prepareStatement(SAVE);
            // Each key becomes one row. setInt unboxes the map value, so a null privilege throws
            // NullPointerException before executeBatch and after the delete has already run.
            for (Iterator<String> itm = sectionIds.keySet().iterator(); itm.hasNext();) {
                String sectionId = itm.next();
                int i = 0;
                stmt.setLong(++i, account);
                stmt.setString(++i, sectionId);
                stmt.setLong(++i, entryId);
                stmt.setBoolean(++i, isFolder);
                stmt.setInt(++i, sectionIds.get(sectionId));
                stmt.addBatch();
            }
            stmt.executeBatch();
        } finally {
            DBUtils.closeQuietly(stmt);
        }
    }

    /**
     * Returns the account's links grouped by entry, read on the caller's connection.
     */
    public static Map<FsEntry, Set<FsEntry2SectionModel>> getSections(long account, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<FsEntry, Set<FsEntry2SectionModel>> sections = new HashMap<FsEntry, Set<FsEntry2SectionModel>>();
        try {
            stmt = conn.prepareStatement(FIND_SECTIONS_BY_ACCOUNT);
            stmt.setLong(1, account);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getObject keeps a NULL Privilege as null, where getInt would turn it into 0.
                FsEntry2SectionModel value = new FsEntry2SectionModel(account,
                        rs.getString("SectionId"), rs.getLong("EntryId"),
                        rs.getBoolean("IsFolder"), (Integer) rs.getObject("Privilege"));
                // Rows are grouped under an FsEntry built from EntryId and IsFolder, and the first
                // row for a key creates its HashSet.
                FsEntry key = new FsEntry(rs.getLong("EntryId"),
                        rs.getBoolean("IsFolder"));
                if (sections.get(key) == null) {
                    Set<FsEntry2SectionModel> sectionSet = new HashSet<FsEntry2SectionModel>();
                    sections.put(key, sectionSet);
                }
                Set<FsEntry2SectionModel> sectionList = sections.get(key);
                sectionList.add(value);
                sections.put(key, sectionList);
            }
            // An account with no rows gets an empty map, not null.
            return sections;
        } finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    public static Map<FsEntry, Set<FsEntry2SectionModel>> getSections(long account)
            throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return getSections(account, conn);
        } finally {
            DBUtils.closeQuietly(conn);
        }
    }

    public static Map<FsEntry, Set<FsEntry2SectionModel>> getSectionsByEntry(long entryId, boolean isFolder) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return getSectionsByEntry(entryId, isFolder, conn);
        } finally {
            DBUtils.closeQuietly(conn);
        }
    }

    /**
     * Groups the same way as getSections, but the keys and each model's entry fields come from the
     * arguments, and the owning account comes from each row; no matching rows gives an empty map.
     */
    public static Map<FsEntry, Set<FsEntry2SectionModel>> getSectionsByEntry(long entryId,
            boolean isFolder, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<FsEntry, Set<FsEntry2SectionModel>> sections = new HashMap<FsEntry, Set<FsEntry2SectionModel>>();
        try {
            stmt = conn.prepareStatement(FIND_SECTIONS_BY_ENTRY);
            stmt.setLong(1, entryId);
            stmt.setBoolean(2, isFolder);
            rs = stmt.executeQuery();
            while (rs.next()) {
                FsEntry2SectionModel value = new FsEntry2SectionModel(
                        rs.getLong("Account"),
                        rs.getString("SectionId"),
                        entryId, isFolder, (Integer) rs.getObject("Privilege"));
                FsEntry key = new FsEntry(entryId, isFolder);
                if (sections.get(key) == null) {
                    Set<FsEntry2SectionModel> sectionSet = new HashSet<FsEntry2SectionModel>();
                    sections.put(key, sectionSet);
                }
                Set<FsEntry2SectionModel> sectionList = sections.get(key);
                sectionList.add(value);
                sections.put(key, sectionList);
            }
            return sections;
        } finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    public static ArrayList<ListSharing> getAllACLShareFolder(
            final long account, final String userId, final String clientSet) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return getAllACLShareFolder(account, userId, clientSet, conn);
        } finally {
            DBUtils.closeQuietly(conn);
        }
    }

    /**
     * Lists the account's own link folders as ListSharing rows, newest Time first, matching
     * ClientSet as null or as the given value.
     */
    public static ArrayList<ListSharing> getAllACLShareFolder(final long account,
            final String userId, final String clientSet, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ListSharing> list = new ArrayList<ListSharing>();
        try {
            // The join condition c.[RootFolderId] != ? drops any folder whose RootFolderId equals
            // this value.
            final long rootFolderId = -26;
            if (null == clientSet) {
                stmt = conn.prepareStatement(FIND_ALL_ACLSHAREFOLDER_FORSECTION_CLIENTSET_IS_NULL_BY_ACCOUNT);
            } else {
                stmt = conn.prepareStatement(FIND_ALL_ACLSHAREFOLDER_FORSECTION_CLIENTSET_NOT_NULL_BY_ACCOUNT);
            }

            // The bind order follows the chosen query. With clientSet "A" it is account, true,
            // "A", account, -26 at indexes 1 to 5. With null the clientSet bind is skipped, so the
            // last two land at 3 and 4.
            int i = 0;
            stmt.setLong(++i, account);
            stmt.setBoolean(++i, true); // isFolder
            if (null != clientSet) {
                stmt.setString(++i, clientSet);
            }
            stmt.setLong(++i, account);
            stmt.setLong(++i, rootFolderId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // userId and account come from the arguments, and the privilege argument is the
                // constant 255, not a column. The password flag is true only when Passwd has a
                // non-whitespace character, so null, "" and "  " all give false.
                list.add(new ListSharing(
                        userId,
                        account,
                        rs.getLong("EntryId"),
                        rs.getBoolean("IsFolder"),
                        rs.getTimestamp("Time"),
                        !StringUtils.isBlank(rs.getString("Passwd")),
                        rs.getString("RawFolderName"),
                        255,
                        (Integer) rs.getObject("NonMemberPrivilege"),
                        (Long) rs.getObject("RootFolderId"),
                        rs.getString("Marks")));
            }
            return list;
        } finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    /**
     * Opens its own connection, delegates to the overload below, and closes the connection
     * afterwards.
     */
    public static ArrayList<ListSharing> getAllFromOthersACLFolder(
            final long account, final String sectionId, final String clientSet)
            throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return getAllFromOthersACLFolder(account, sectionId, clientSet, conn);
        } finally {
            DBUtils.closeQuietly(conn);
        }
    }

    /**
     * Lists folders of other accounts that are linked to sectionId, newest Time first, with marks
     * that the requesting account set on them.
     */
    public static ArrayList<ListSharing> getAllFromOthersACLFolder(
            final long account, final String sectionId, final String clientSet, Connection conn)
            throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ListSharing> list = new ArrayList<ListSharing>();
        try {
            final long rootFolderId = -26;
            if (null == clientSet) {
                stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_ACLFOLDER_FORSECTION_CLIENTSET_IS_NULL_BY_MATEACCOUNT);
            } else {
                stmt = conn.prepareStatement(FIND_ALL_FROM_OTHERS_ACLFOLDER_FORSECTION_CLIENTSET_NOT_NULL_BY_MATEACCOUNT);
            }

            // The bind order is sectionId, true, the optional clientSet, -26, then account; the
            // requesting account goes last because it only filters the mark join.
            int i = 0;
            stmt.setString(++i, sectionId);
            stmt.setBoolean(++i, true); // isFolder
            if (null != clientSet) {
                stmt.setString(++i, clientSet);
            }
            stmt.setLong(++i, rootFolderId);
            stmt.setLong(++i, account);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The owner account and the link Privilege come from each row, and the user id is
                // passed as an empty string. A NULL Privilege, NonMemberPrivilege or RootFolderId
                // stays null through getObject.
                list.add(new ListSharing(
                        "",
                        rs.getLong("Account"),
                        rs.getLong("EntryId"),
                        rs.getBoolean("IsFolder"),
                        rs.getTimestamp("Time"),
                        !StringUtils.isBlank(rs.getString("Passwd")),
                        rs.getString("RawFolderName"),
                        (Integer) rs.getObject("Privilege"),
                        (Integer) rs.getObject("NonMemberPrivilege"),
                        (Long) rs.getObject("RootFolderId"),
                        rs.getString("Marks")));
            }
            return list;
        } finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }
}
