/*
 * Decides whether an account may perform a bitmask operation (create, read, update, delete) on a
 * file or folder. The result is a GroupAwareAccessibility whose flag is set only when every
 * requested bit is granted. access first loads the entry's owner and sharing row, then grants full
 * rights to the owner and read to content-provider owners. Otherwise it resolves a shared entry
 * from its per-mate privilege byte, or walks up parent folders until it meets a shared one.
 * Accounts without a mate record are resolved through SectionEntryManager, which also gets a
 * second chance when the folder walk denies. An older boolean read/write path built on
 * GroupAwareEntryInfo sits alongside.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.api.authenticationbroker.SectionInfo;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obmevia.dao.omnistore.modal.FsEntry2Mate;
import net.obmevia.dao.omnistore.modal.FsEntry2Mate.FsEntry;
import net.obmevia.dao.omnistore.modal.FsEntry2SectionModel;

public class GroupAwareEntryManager {
    public static final long OWNER_NOT_FOUND = -1;
    public static final long SYSTEM_ACCOUNT = 0;

    public static final int MASK_CREATE = 0x08; // 1000
    public static final int MASK_READ = 0x04; // 0100
    public static final int MASK_UPDATE = 0x02; // 0010
    public static final int MASK_DELETE = 0x01; // 0001
    public static final int MASK_ALLOW_ALL = 0x0F; // 1111
    public static final int MASK_DENY_ALL = 0x00; // 0000

    /**
     * Ancestor list given to owner, content-provider and "no shared ancestor" results; the same
     * list instance is placed in each of them.
     */
    static final List<Long> EMPTY_ANCESTORS = new ArrayList<Long>();
    /**
     * Eager singleton; getInstance triggers class initialisation, so the content-provider set
     * below is already loaded before any check runs.
     */
    private static final GroupAwareEntryManager self = new GroupAwareEntryManager();

    /**
     * The LEFT OUTER JOIN keeps the file row even without a sharing row; CreatedTime, IsGroupAware
     * and NonMemberPrivilege then come back NULL, and access reads a null CreatedTime as "this
     * entry is not shared itself". Only the first row is used.
     */
    private static final String FIND_FILE_OWNER = "SELECT TOP 1 file_t.Account, "
            + "file_t.ContributorAccount, da.CreatedTime, da.IsGroupAware, "
            + "file_t.Parent, da.NonMemberPrivilege "
            + "FROM UserFileTable file_t LEFT OUTER JOIN DataAccess2FsEntry da "
            + "ON da.IsFolder = 0 AND da.EntryId = file_t.FileId WHERE file_t.FileId = ?";

    /**
     * Folder counterpart of the file query; the IsFolder = 1 join condition keeps a file and a
     * folder with the same id apart.
     */
    private static final String FIND_FOLDER_OWNER = "SELECT folder_t.Account, "
            + "folder_t.ContributorAccount, da.CreatedTime, da.IsGroupAware, "
            + "folder_t.Parent, da.NonMemberPrivilege "
            + "FROM UserFolderTable folder_t LEFT OUTER JOIN DataAccess2FsEntry da "
            + "ON da.IsFolder = 1 AND da.EntryId = folder_t.FolderId "
                    + "WHERE folder_t.FolderId = ?";

    /**
     * One step of the ancestor walk: given a folder id it returns that folder's parent and sharing
     * columns, and callers re-run it with the returned Parent until no row comes back.
     */
    static final String IS_UNDER_SHARED_FOLDER = "SELECT uft.FolderId, uft.Parent, da.CreatedTime, da.IsGroupAware, da.NonMemberPrivilege "
            + "FROM UserFolderTable uft LEFT OUTER JOIN DataAccess2FsEntry da "
            + "ON da.EntryId = uft.FolderId AND da.IsFolder = 1 "
            + "WHERE uft.FolderId = ?";

    /**
     * Sentinel from resolveDirectPrivilege: the entry has mate records but none for this account.
     * Callers then use the entry's NonMemberPrivilege, or deny when it is null; it is compared
     * with equals and never masked as bits by the callers here.
     */
    static final Integer APPLY_OTHER_PRIVILEGE = new Integer(-1);

    /**
     * Sentinel passed through resolveDirectPrivilege when the section lookup reports it. Callers
     * treat it as read-only for a non-group-aware entry and throw IllegalStateException for a
     * group-aware one.
     */
    static final Integer APPLY_PUBLIC_FOLDER_PRIVILEGE = new Integer(-2);

    private GroupAwareEntryManager() {
        // private Constructor
    }

    public static GroupAwareEntryManager getInstance() {
        return self;
    }

    public void setAaaBrokerHost(String aaaBrokerHost) {
        SectionEntryManager.getInstance().setAaaBrokerHost(aaaBrokerHost);
    }

    /**
     * Opens its own connection and closes it quietly in finally, also when the check throws.
     */
    public GroupAwareAccessibility access(long account, long entryId, boolean isFolder, int operation) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return access(account, entryId, isFolder, operation, conn);
        }
        finally {
            DBUtils.closeQuietly(conn);
        }
    }

    /**
     * Returns null when the entry row does not exist. The order of checks decides the result:
     * owner gets everything, a content-provider owner gives read only, a shared entry is resolved
     * from its own sharing row, and only otherwise are ancestors walked. The connection is used
     * for the entry and ancestor queries, while the mate and section lookups go through their own
     * DAOs.
     */
    public GroupAwareAccessibility access(long account, long entryId, boolean isFolder, int operation, Connection conn) throws SQLException {
        DataAccess2FsEntryLightInfo  info = dbGetDataAccess2FsEntryLightInfo(entryId, isFolder, conn);
        if (info == null) {
            return null;
        }
        
        long ownerAccount = info.getAccount();

        // OWNER case
        if (account == ownerAccount) {
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_ALLOW_ALL, EMPTY_ANCESTORS, false);
        }

        // content provider case
        if (isContentProvider(ownerAccount)) {
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, EMPTY_ANCESTORS, false);
        }


        Long contributorAccount = info.getContributorAccount();
        // A null contributor column means nobody is contributor; otherwise the account must match
        // exactly.
        boolean isContributor = null != contributorAccount ? (contributorAccount.longValue() == account) : false;

        // The mate map covers every shared entry of the owner, keyed by FsEntry (id plus folder
        // flag), so it is loaded once and reused for the entry itself and for each ancestor.
        Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap = FsEntry2MateDAO.getInstance().getMates(ownerAccount);
        if (info.getCreatedTime() != null) { // The entry itself is shared
            boolean isGroupAware = info.isGroupAware;
            // Normal group aware entry
            if (isGroupAware) {
                // first check if delete or update because mate cannot operate DELETE or UPDATE operation
                if (!(((operation & MASK_DELETE) > 0) || ((operation & MASK_UPDATE) > 0))) {
                    boolean handleTopFolder = true;
                    // handleTopFolder true lets a contributor fall back to the contributor nibble
                    // only when the member nibble does not cover the operation.
                    GroupAwareAccessibility result = resolveDirectEntryAccessibility(ownerAccount, isGroupAware, account, entryId, isFolder, operation, sharedEntryMap, new ArrayList<Long>(), isContributor, info.getNonMemberPrivilege(), handleTopFolder);
                    return result;
                }
                // Any DELETE or UPDATE bit on a group-aware shared entry denies at once without
                // walking ancestors; for example operation 0x06 (read plus update) lands here.
                return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, new ArrayList<Long>(), isGroupAware);
            }
            // Shared but not group-aware means read-only. The test holds only when the operation
            // has no bit besides READ (READ itself or 0); READ plus CREATE, 0x0C, is not covered
            // and falls through to the ancestor walk.
            if ((operation & MASK_READ) == operation) {
                return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, new ArrayList<Long>(), false);
            }
        }

        // Traverse resolve privilege
        long parent = info.getParent();
        // The walk starts at the parent because the entry's own sharing row was handled above; for
        // an unshared entry the nearest shared folder decides.
        GroupAwareAccessibility accessibility = traverseTree2ResolvePrivilege(ownerAccount, account, parent, operation, sharedEntryMap, isContributor, conn);
        if (!accessibility.isAccessable) {
            // fall back to the section based check
            GroupAwareAccessibility resolvedByAaaBroker = SectionEntryManager.getInstance().access(account, entryId, isFolder, operation, conn);
            if (null != resolvedByAaaBroker && resolvedByAaaBroker.isAccessable) {
                return resolvedByAaaBroker;
            }
        }
        return accessibility;
    }

    /**
     * Same flow as the other overload, except that DELETE or UPDATE on any shared entry is refused
     * first, whether group-aware or not. With the flag true the shared entry is resolved by the
     * standard rule, which does not branch on contributor status. Entries that are not shared
     * themselves take the same ancestor walk and section fallback.
     */
    public GroupAwareAccessibility access(boolean resolveSharedRootPrivilegeByStandardRule, long account, long entryId, boolean isFolder, int operation, Connection conn) throws SQLException {
        DataAccess2FsEntryLightInfo  info = dbGetDataAccess2FsEntryLightInfo(entryId, isFolder, conn);
        if (info == null) {
            return null;
        }
        
        long ownerAccount = info.getAccount();

        // OWNER case
        if (account == ownerAccount) {
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_ALLOW_ALL, EMPTY_ANCESTORS, false);
        }

        // content provider case
        if (isContentProvider(ownerAccount)) {
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, EMPTY_ANCESTORS, false);
        }


        Long contributorAccount = info.getContributorAccount();
        boolean isContributor = null != contributorAccount ? (contributorAccount.longValue() == account) : false;

        Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap = FsEntry2MateDAO.getInstance().getMates(ownerAccount);
        if (info.getCreatedTime() != null) { // The entry itself is shared
            // first check if delete or update because mate cannot operate DELETE or UPDATE operation
            if (((operation & MASK_DELETE) > 0) || ((operation & MASK_UPDATE) > 0)) {
                return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, new ArrayList<Long>(), info.isGroupAware);
            }
            if (resolveSharedRootPrivilegeByStandardRule) {
                // Returns straight away; a denial from the standard rule does not lead to the
                // ancestor walk or the section fallback.
                return resolveSharedRootPrivilegeByStandardRule(account, entryId, isFolder, operation, info, ownerAccount, sharedEntryMap);
            }
            else {
                // Normal group aware entry
                boolean isGroupAware = info.isGroupAware();
                if (isGroupAware) {
                    boolean handleTopFolder = true;
                    GroupAwareAccessibility result = resolveDirectEntryAccessibility(ownerAccount, isGroupAware, account, entryId, isFolder, operation, sharedEntryMap, new ArrayList<Long>(), isContributor, info.getNonMemberPrivilege(), handleTopFolder);
                    return result;
                }
                else {
                    // Same read-only rule as in the other overload; other operations on a
                    // non-group-aware shared entry continue to the ancestor walk.
                    if ((operation & MASK_READ) == operation) {
                        return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, new ArrayList<Long>(), !isGroupAware);
                    }
                }
            }
        }

        // Traverse resolve privilege
        long parent = info.getParent();
        GroupAwareAccessibility accessibility = traverseTree2ResolvePrivilege(ownerAccount, account, parent, operation, sharedEntryMap, isContributor, conn);
        if (!accessibility.isAccessable) {
            // fall back to the section based check
            GroupAwareAccessibility resolvedByAaaBroker = SectionEntryManager.getInstance().access(account, entryId, isFolder, operation, conn);
            if (null != resolvedByAaaBroker && resolvedByAaaBroker.isAccessable) {
                return resolvedByAaaBroker;
            }
        }
        return accessibility;
    }

    /**
     * Maps the direct privilege of the shared entry: the public sentinel gives read, or an
     * exception when group-aware; the other-account sentinel gives NonMemberPrivilege or deny; a
     * mate byte gives its low member nibble. The high nibble only sets isReadableForContributor
     * and never replaces the member nibble here; for example raw 0x4C allows CREATE or READ and
     * reports contributor-readable.
     */
    private GroupAwareAccessibility resolveSharedRootPrivilegeByStandardRule(long account, long entryId, boolean isFolder, int operation, DataAccess2FsEntryLightInfo  info, long ownerAccount, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) {
        Integer rawPrivilege = resolveDirectPrivilege(account, entryId, isFolder, sharedEntryMap);
        if (rawPrivilege.equals(APPLY_PUBLIC_FOLDER_PRIVILEGE)) {
            // public folder
            if (info.isGroupAware()) {
                throw new IllegalStateException(StringUtils.objcat("There is no FsEntry2Mate record for GroupAware entryId(", entryId, "), isFolder(", isFolder,")!"));
            }
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, new ArrayList<Long>(), info.isGroupAware());
        }
        if (rawPrivilege.equals(APPLY_OTHER_PRIVILEGE)) {
            Integer nonMemberPrivilege = info.getNonMemberPrivilege();
            int otherPrivilege = null != nonMemberPrivilege ? nonMemberPrivilege.intValue() : MASK_DENY_ALL;
            return new GroupAwareAccessibility(ownerAccount, operation, otherPrivilege, new ArrayList<Long>(), info.isGroupAware());
        }
        // handle a mate account case
        int memberPrivilege = rawPrivilege.intValue() & 0x0f;
        boolean isReadableForContributor = resolveContributorIsReadable(account, entryId, isFolder, sharedEntryMap);
        return new GroupAwareAccessibility(ownerAccount, operation, memberPrivilege, new ArrayList<Long>(), info.isGroupAware(), isReadableForContributor);
    }

    /*
     * rawPrivilege bit8-bit5: contributorPrivilege where mask pattern is 0xF0
     * rawPrivilege bit4-bit1: memberPrivilege where mask pattern is 0x0F
     */
    private boolean resolveContributorIsReadable(long account, long entryId, boolean isFolder, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) {
        // Looks up this account's mate record on the entry and tests the READ bit of the high
        // nibble. No mate set, no record for the account, or a null privilege all give false;
        // unlike resolveDirectPrivilege, a null privilege is not widened to 0xFF here.
        FsEntry entry = new FsEntry(entryId, isFolder);
        Set<FsEntry2Mate> mateSet = sharedEntryMap.get(entry);
        if (mateSet == null) {
            return false;
        }
        for (Iterator<FsEntry2Mate> iterator = mateSet.iterator(); iterator.hasNext();) {
            FsEntry2Mate fsEntry2Mate = iterator.next();
            if (fsEntry2Mate.getMateAccount() == account) {
                Integer matePrivilege = fsEntry2Mate.getPrivilege();
                if (matePrivilege != null) {
                    // Example: privilege 0x4C, high nibble (0x40 >> 4) = 0x4, and 0x4 & MASK_READ
                    // equals MASK_READ, so true; with 0x8C the nibble 0x8 gives false.
                    return ((((matePrivilege.intValue() & 0xF0) >> 4) & MASK_READ) == MASK_READ);
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Shared by two callers: access passes the shared entry itself with handleTopFolder true and
     * an empty ancestor list, and the folder walk passes the nearest shared ancestor with
     * handleTopFolder false and the ids collected so far. The ancestors list is stored in the
     * result as given.
     */
    private GroupAwareAccessibility resolveDirectEntryAccessibility(
            long ownerAccount, 
            boolean isGroupAware,
            long account, 
            long entryId, 
            boolean isFolder, 
            int operation, 
            Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap, 
            List<Long> ancestors,
            boolean isContributor,
            Integer nonMemberPrivilege,
            boolean handleTopFolder) {
        Integer rawPrivilege = resolveDirectPrivilege(account, entryId, isFolder, sharedEntryMap);
        if (rawPrivilege.equals(APPLY_PUBLIC_FOLDER_PRIVILEGE)) {
            // public folder
            if (isGroupAware) {
                throw new IllegalStateException(StringUtils.objcat("There is no FsEntry2Mate/FsEntry2Section record for GroupAware entryId(", entryId, "), isFolder(", isFolder,")!"));
            }
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, isGroupAware);
        }
        
        if (isGroupAware) {
            Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntrySecMap = null;
            try {
                // Section records are fetched here only to prove that a group-aware entry has at
                // least one sharing record; an SQLException is logged and rethrown as
                // IllegalArgumentException because this method declares no checked exception.
                sharedEntrySecMap = FsEntry2SectionDAO.getSectionsByEntry(entryId, isFolder);
            }
            catch(SQLException e) {
                ThreadLocalLogger.getInstance().error(e);
                throw new IllegalArgumentException(e);
            }

            //There has at least one section/mate record in for GroupAware
            FsEntry entry = new FsEntry(entryId, isFolder);
            Set<FsEntry2SectionModel> entry2SecSet = sharedEntrySecMap.get(entry);

            // sharedEntryMap holds all of the owner's mate records, so this throws only when the
            // owner has no mate records anywhere and this entry has no section records.
            if (sharedEntryMap.isEmpty() && ((null == entry2SecSet) || entry2SecSet.isEmpty())) {
                throw new IllegalStateException(
                        StringUtils.objcat("There is no FsEntry2Mate/FsEntry2Section record for GroupAware entryId(", entryId,
                                "), isFolder(", isFolder,")!"));
            }
        
            if (rawPrivilege.equals(APPLY_OTHER_PRIVILEGE)) {
                // A null NonMemberPrivilege means non-members get MASK_DENY_ALL.
                int otherPrivilege = null != nonMemberPrivilege ? nonMemberPrivilege.intValue() : MASK_DENY_ALL;
                return new GroupAwareAccessibility(ownerAccount, operation, otherPrivilege, ancestors, isGroupAware);
            }
        
            // handle a mate account case
            int shiftedPrivilege = MASK_DENY_ALL;
            // Example: raw 0x84 gives contributor nibble 0x8 (CREATE) and member nibble 0x4
            // (READ).
            int contributorPrivilege = ((rawPrivilege.intValue() & 0xF0) >> 4);
            int memberPrivilege = (rawPrivilege.intValue() & 0x0F);
            // Example on the top folder with raw 0x84: a contributor asking CREATE (0x08) gets
            // 0x08 & 0x04 = 0, not the operation, so the contributor nibble 0x8 applies and
            // grants; asking READ keeps the member nibble.
            if (handleTopFolder && isContributor && ((operation & memberPrivilege) != operation)) {
                // top shared folder: a contributor uses the contributor privilege when the member privilege does not cover the operation
                shiftedPrivilege = contributorPrivilege;
            }
            else {
                // On an ancestor-resolved folder (handleTopFolder false), a contributor always
                // gets the contributor nibble, even when the member nibble is wider. On the shared
                // entry itself the member nibble covers the operation here, so it applies.
                shiftedPrivilege = (isContributor && !handleTopFolder) ? contributorPrivilege : memberPrivilege;
            }
            return new GroupAwareAccessibility(ownerAccount, operation, shiftedPrivilege, ancestors, isGroupAware);
        } // End: if (isGroupAware) 
        else {
            // non group aware entry: read only
            return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, !isGroupAware);
        }
    }

    /**
     * Returns the account's raw privilege byte or a sentinel. When the owner's map holds no mates
     * for this entry, the account's user id (blank throws IllegalArgumentException), that user's
     * sections and the entry's section records are passed to SectionEntryManager, whose answer is
     * returned. When mates exist but none is the account, sections are not consulted and
     * APPLY_OTHER_PRIVILEGE comes back.
     */
    private Integer resolveDirectPrivilege(long account, long entryId, boolean isFolder, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) {
        // Check public privilege
        FsEntry entry = new FsEntry(entryId, isFolder);
        Set<FsEntry2Mate> mateSet = sharedEntryMap.get(entry);
        if (mateSet == null) {
            // Apply LDAP aaa broker
            ArrayList<SectionInfo> accountSecInfoList = null;
            Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntrySecMap = null;
            try {
                String userId = AccountInfoDAO.getUserIdByAccount(account);
                if (org.apache.commons.lang.StringUtils.isBlank(userId)) {
                    String msg = StringUtils.objcat("userId corresponding to account ", account, " is not found!");
                    ThreadLocalLogger.getInstance().error(msg);
                    throw new IllegalArgumentException(msg);
                }
                accountSecInfoList = SectionEntryManager.getInstance().listSectionBelongToUser(userId);

                sharedEntrySecMap = FsEntry2SectionDAO.getSectionsByEntry(entryId, isFolder);
            }
            catch(SQLException e) {
                ThreadLocalLogger.getInstance().error(e);
                // SQLException from the account, section or entry-section lookups is logged and
                // rethrown unchecked, so callers see IllegalArgumentException rather than
                // SQLException.
                throw new IllegalArgumentException(e);
            }
            Integer privilegeResolvedByLdap = SectionEntryManager.getInstance().resolveDirectPrivilege(entryId, isFolder, sharedEntrySecMap, accountSecInfoList);
            
            // if a public folder
            if (!APPLY_PUBLIC_FOLDER_PRIVILEGE.equals(privilegeResolvedByLdap)) {
                return privilegeResolvedByLdap;
            }
            return APPLY_PUBLIC_FOLDER_PRIVILEGE;
        }

        // handle a mate account case
        for (Iterator<FsEntry2Mate> iterator = mateSet.iterator(); iterator.hasNext();) {
            FsEntry2Mate fsEntry2Mate = iterator.next();
            if (fsEntry2Mate.getMateAccount() == account) {
                Integer matePrivilege = fsEntry2Mate.getPrivilege();
                Integer defaultPrivilege = new Integer(0xFF);
                // A mate record with no privilege counts as 0xFF: both nibbles 0x0F, every
                // operation in member and contributor role.
                Integer privilege = (null != matePrivilege) ? matePrivilege : defaultPrivilege;
                return privilege;
            }
        }
        // not owner, public folder, and mate case
        return APPLY_OTHER_PRIVILEGE;
    }

    /**
     * Prepares the ancestor query once and binds it to the first parent; the helper re-binds the
     * same statement for each higher level, and finally closes it together with the first result
     * set.
     */
    private GroupAwareAccessibility traverseTree2ResolvePrivilege(long ownerAccount, long account, long parent, int operation, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap, boolean isContributor, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(IS_UNDER_SHARED_FOLDER);
            stmt.setLong(1, parent);
            rs = stmt.executeQuery();
            return traverseTree2ResolvePrivilege_Aux(ownerAccount, account, operation, rs, stmt, sharedEntryMap, isContributor);
        }
        finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    /**
     * Climbs from the nearest parent upward, appending each visited folder id, so the ancestors
     * handed to a result end with the shared folder that decided it. The loop stops when the query
     * finds no folder row for the bound id; the ids collected are then dropped and a denial with
     * EMPTY_ANCESTORS is returned.
     */
    private GroupAwareAccessibility traverseTree2ResolvePrivilege_Aux(long ownerAccount, long account, int operation, ResultSet rs, PreparedStatement stmt, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap, boolean isContributor) throws SQLException {
        List<Long> ancestors = new ArrayList<Long>();
        while (rs.next()) {
            int i=0;
            long folderId = rs.getLong(++i);
            long parent = rs.getLong(++i);
            // A non-null CreatedTime means the folder has a sharing row, the same signal access
            // uses for the entry itself.
            boolean hitSharedFolder = rs.getTimestamp(++i) != null;
            boolean isGroupAware = rs.getBoolean(++i);
            // Null when the folder has no sharing row or no stored value, which
            // resolveDirectEntryAccessibility turns into deny for non-members.
            Integer nonMemberPrivilege = (Integer)rs.getObject(++i);

            ancestors.add(Long.valueOf(folderId));
            if (hitSharedFolder) {
                if (isGroupAware) {
                    boolean isFolder = true;
                    boolean handleTopFolder = false;
                    // handleTopFolder false makes a contributor use the contributor nibble even
                    // when the member nibble is wider.
                    return  resolveDirectEntryAccessibility(ownerAccount, isGroupAware, account, folderId, isFolder, operation, sharedEntryMap, ancestors, isContributor, nonMemberPrivilege, handleTopFolder);
                }
                else {
                    // A non-group-aware shared ancestor grants only when the operation is exactly
                    // MASK_READ; any other value, 0 included, keeps climbing past it.
                    if (MASK_READ == operation) {
                        return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, !isGroupAware);
                    }
                }
            }
            // Re-binds the same prepared statement to the next level up and replaces the result
            // set that the loop reads from.
            stmt.setLong(1, parent);
            rs = stmt.executeQuery();
        }
        return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, EMPTY_ANCESTORS, false);
    }

    /**
     * Reads owner, contributor, sharing time, group-aware flag, parent and non-member privilege
     * for one entry, or null when the entry row is absent. Columns are read by position, so the
     * SELECT lists must keep this order. getBoolean returns false for SQL NULL, so an entry
     * without a sharing row reads as not group-aware.
     */
    @SuppressWarnings("resource")
    DataAccess2FsEntryLightInfo dbGetDataAccess2FsEntryLightInfo(long entryId, boolean isFolder, 
            Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = isFolder ? FIND_FOLDER_OWNER : FIND_FILE_OWNER;
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, entryId);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            int i=0;
            long ownerAccount = rs.getLong(++i);
            Long contributorAccount = (Long) rs.getObject(++i);
            Date createdTime = rs.getTimestamp(++i);
            boolean isGroupAware = rs.getBoolean(++i);
            long parent = rs.getLong(++i);
            Integer nonMemberPrivilege = (Integer)rs.getObject((++i));
            return new DataAccess2FsEntryLightInfo(ownerAccount, contributorAccount, createdTime, parent, isGroupAware, nonMemberPrivilege);
        }
        finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    /**
     * Opens its own connection for the walk below and closes it quietly afterwards.
     */
    private GroupAwareEntryInfo isUnderSharedFolder(long ownerAccount, long account, long folderId, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) throws SQLException {
        Connection conn = null;
        try {
            conn = ConnectionUtil.getConnection();
            return isUnderSharedFolder(ownerAccount, account, folderId, sharedEntryMap, conn);
        }
        finally {
            DBUtils.closeQuietly(conn);
        }
    }

    /**
     * Starts the older boolean resolution at the given parent, preparing the ancestor query once
     * for the whole climb.
     */
    private GroupAwareEntryInfo isUnderSharedFolder(long ownerAccount, long account, long parent, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap, Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(IS_UNDER_SHARED_FOLDER);
            stmt.setLong(1, parent);
            rs = stmt.executeQuery();
            return getParentAccessRight(ownerAccount, account, rs, stmt, sharedEntryMap);
        }
        finally {
            DBUtils.closeQuietly(stmt, rs);
        }
    }

    /**
     * Same climb as traverseTree2ResolvePrivilege_Aux, but it stops at the first shared ancestor
     * whatever its group-aware flag and without any operation. With no shared ancestor the result
     * is neither readable nor writable and carries null ancestors.
     */
    private GroupAwareEntryInfo getParentAccessRight(long ownerAccount, long account, ResultSet rs, PreparedStatement stmt, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) throws SQLException {
        List<Long> ancestors = new ArrayList<Long>();
        while (rs.next()) {
            int i=0;
            long folderId = rs.getLong(++i);
            long parent = rs.getLong(++i);
            boolean hitSharedFolder = rs.getTimestamp(++i) != null;
            boolean isGroupAware = rs.getBoolean(++i);

            ancestors.add(Long.valueOf(folderId));
            if (hitSharedFolder) {
                return resolveEntryAccessRight(ownerAccount, isGroupAware, account, folderId, true, sharedEntryMap, ancestors);
            }
            stmt.setLong(1, parent);
            rs = stmt.executeQuery();
        }
        return new GroupAwareEntryInfo(ownerAccount, false, false, null);
    }

    /**
     * Deprecated: use GroupAwareEntryManager.access to resolve the access right.
     */
    @Deprecated
    private GroupAwareEntryInfo resolveEntryAccessRight(long ownerAccount, boolean isGroupAware, long account, long entryId, boolean isFolder, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap, List<Long> ancestors) {
        // Owner status and mate membership are both computed up front; membership ignores the
        // privilege value stored on the mate record.
        boolean isOwner = account == ownerAccount;
        boolean passMateRule = canPassMateAccessRule(account, entryId, isFolder, sharedEntryMap);
        if (isGroupAware) {
            if (sharedEntryMap.isEmpty()) {
                // A group-aware entry whose owner has no mate records at all is open to the owner
                // only.
                return new GroupAwareEntryInfo(ownerAccount, isOwner, isOwner, ancestors);
            }
            else {
                boolean readable = passMateRule || isOwner;
                boolean writable = passMateRule || isOwner;
                return new GroupAwareEntryInfo(ownerAccount, readable, writable, ancestors);
            }
        }
        else {
            // non group aware entry: readable by everyone, writable by the owner only
            return new GroupAwareEntryInfo(ownerAccount, true, isOwner, ancestors);
        }
    }

    /**
     * Deprecated: use GroupAwareEntryManager.access to resolve the access right.
     */
    @Deprecated
    private boolean canPassMateAccessRule(long account, long entryId, boolean isFolder, Map<FsEntry, Set<FsEntry2Mate>> sharedEntryMap) {
        // Pure membership test: any mate record for the account passes, whatever its privilege; no
        // mate set for the entry fails.
        FsEntry entry = new FsEntry(entryId, isFolder);
        Set<FsEntry2Mate> mateSet = sharedEntryMap.get(entry);
        if (mateSet == null) {
            return false;
        }
        for (Iterator<FsEntry2Mate> iterator = mateSet.iterator(); iterator.hasNext();) {
            FsEntry2Mate fsEntry2Mate = iterator.next();
            if (fsEntry2Mate.getMateAccount() == account) {
                return true;
            }
        }
        return false;
    }

    /**
     * Content-provider accounts, filled once by the static block below; nothing else in this class
     * adds to or removes from it.
     */
    private static HashSet<Long> theContentProvider = new HashSet<Long>();

    static {
        // An SQLException here is rethrown unchecked from the static initialiser, so class
        // initialisation fails and no check can run.
        try {
            ContentProviderDAO.getInstance().getAccount();
            // Only the map keys, the provider accounts, are kept; the Integer values are ignored.
            Map<Long, Integer> allProvierMap = ContentProviderDAO.getInstance().getConstant();
            Iterator<Long> it = allProvierMap.keySet().iterator();
            while (it.hasNext()) {
                Long contentProviderAccount = it.next();
                theContentProvider.add(contentProviderAccount);
            }
        }
        catch (SQLException e) {
            ThreadLocalLogger.getInstance().error(e);
            throw new RuntimeException(e);
        }
    }

    public boolean isContentProvider(long account) {
        return (theContentProvider.contains(new Long(account)));
    }

    /**
     * Result of an access check. The accessible flag is fixed at construction from the requested
     * operation and the granted privilege bits, so a caller tests it instead of re-masking.
     */
    public static class GroupAwareAccessibility {
        private long ownerAccount;
        private int operation;
        private List<Long> ancestors;
        private boolean isAccessable;
        private boolean isGroupAware;
        /**
         * Stays false unless the six-argument constructor is used, which only the standard-rule
         * path does.
         */
        private boolean isReadableForContributor = false;

        public GroupAwareAccessibility(long ownerAccount, int operation, int shiftedPrivilege, List<Long> ancestors, boolean isGroupAware) {
            this.ownerAccount = ownerAccount;
            this.operation = operation;
            this.ancestors = ancestors;
            // Every requested bit must be granted: operation 0x04 with privilege 0x0F gives true,
            // operation 0x06 with privilege 0x04 gives 0x04, not 0x06, so false.
            this.isAccessable = (this.operation & shiftedPrivilege) == this.operation;
            this.isGroupAware = isGroupAware;
        }

        public GroupAwareAccessibility(long ownerAccount, int operation,
                int shiftedPrivilege, List<Long> ancestors,
                boolean isGroupAware, boolean isReadableForContributor) {
            // Runs the five-argument constructor first so the accessible flag is computed the same
            // way.
            this(ownerAccount, operation, shiftedPrivilege, ancestors, isGroupAware);
            this.isReadableForContributor = isReadableForContributor;
        }

        public long getOwnerAccount() {
            return ownerAccount;
        }

        public int getOperation() {
            return operation;
        }

        public List<Long> getAncestors() {
            return ancestors;
        }

        public boolean isAccessable() {
            return isAccessable;
        }

        public boolean isGroupAware() {
            return isGroupAware;
        }

        public boolean isReadableForContributor() {
            return isReadableForContributor;
        }

        @Override
        public String toString() {
            return StringUtils.objcat(
                    "GroupAwareAccessibility [ownerAccount=", ownerAccount,
                    ", operation=", operation,
                    ", ancestors=", ancestors,
                    ", isAccessable=" + isAccessable,
                    ", isGroupAware=", isGroupAware,
                    ", isReadableForContributor="
                    + isReadableForContributor, "]");
        }
    }

    /**
     * Light-weight modal for reading entry modal, used by GroupAwareEntryManager.access
     */
    static class DataAccess2FsEntryLightInfo {
        private long account;
        /**
         * Null when the entry has no contributor, so no account counts as contributor.
         */
        private Long contributorAccount;
        /**
         * Null when the entry has no sharing row; access uses this to tell a shared entry from one
         * that needs the ancestor walk.
         */
        private Date createdTime;
        private long parent;
        private boolean isGroupAware;
        /**
         * Null leads to MASK_DENY_ALL for accounts that are neither owner nor mate.
         */
        private Integer nonMemberPrivilege;

        @Deprecated
        public DataAccess2FsEntryLightInfo(long account, Date createdTime, long parent, boolean isGroupAware) {
            this.account = account;
            this.createdTime = createdTime;
            this.parent = parent;
            this.isGroupAware = isGroupAware;
        }

        public DataAccess2FsEntryLightInfo(long account, Long contributorAccount, Date createdTime, long parent, boolean isGroupAware, Integer nonMemberPrivilege) {
            this.account = account;
            this.contributorAccount = contributorAccount;
            this.createdTime = createdTime;
            this.parent = parent;
            this.isGroupAware = isGroupAware;
            this.nonMemberPrivilege = nonMemberPrivilege;
        }

        public long getAccount() {
            return account;
        }

        public Long getContributorAccount() {
            return contributorAccount;
        }
        
        public long getParent() {
            return parent;
        }

        public Date getCreatedTime() {
            return createdTime;
        }

        public boolean isGroupAware() {
            return isGroupAware;
        }

        public Integer getNonMemberPrivilege() {
            return nonMemberPrivilege;
        }
    }

    /**
     * Light-weight modal for reading entry access right.
     * Deprecated: use GroupAwareEntryManager.access to resolve the access right.
     */
    @Deprecated
    public static class GroupAwareEntryInfo {
        private long account;
        private boolean isReadable;
        private boolean isWritable;
        /**
         * Folder ids from the nearest parent up to the shared ancestor that decided the result, or
         * null when the climb found no shared ancestor.
         */
        private List<Long> ancestors;

        public GroupAwareEntryInfo(long account, boolean isReadable, boolean isWritable, List<Long> ancestors) {
            this.account = account;
            this.isReadable = isReadable;
            this.isWritable = isWritable;
            this.ancestors = ancestors;
        }

        public long getAccount() {
            return account;
        }

        public boolean isWritable() {
            return isWritable;
        }

        public boolean isReadable() {
            return isReadable;
        }

        public List<Long> getAncestors() {
            return ancestors;
        }
    }
}
