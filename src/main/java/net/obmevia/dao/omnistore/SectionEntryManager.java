/*
 * Decides what one account may do with a file or folder owned by another account, by combining the
 * entry's sharing record, the sections the entry is shared to and the sections the requesting user
 * belongs to. access is the entry point: it settles the owner and public-library cases at once,
 * asks the authentication broker for the user's sections through listSectionBelongToUser, and then
 * either reads the entry's own record or climbs parent folders until one has a sharing record. A
 * group-aware record is turned into a four-bit mask by resolveDirectEntryAccessibility, using the
 * section privilege picked by resolveDirectPrivilege. setAaaBrokerHost must be called first; while
 * the host is null or blank, access returns null.
 */
package net.obmevia.dao.omnistore;

import static net.obmevia.dao.omnistore.GroupAwareEntryManager.APPLY_OTHER_PRIVILEGE;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.APPLY_PUBLIC_FOLDER_PRIVILEGE;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.EMPTY_ANCESTORS;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.MASK_ALLOW_ALL;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.MASK_DELETE;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.MASK_DENY_ALL;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.MASK_READ;
import static net.obmevia.dao.omnistore.GroupAwareEntryManager.MASK_UPDATE;

import com.brireria.api.authentication_broker.AuthenticationBrokerAPI;
import com.zallenor.api.authenticationbroker.SectionInfo;
import com.zallenor.api.authenticationbroker.UserTraverseUpwardSectionRequest;
import com.zallenor.api.authenticationbroker.UserTraverseUpwardSectionResponse;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obmevia.dao.omnistore.GroupAwareEntryManager.DataAccess2FsEntryLightInfo;
import net.obmevia.dao.omnistore.GroupAwareEntryManager.GroupAwareAccessibility;
import net.obmevia.dao.omnistore.modal.FsEntry2Mate.FsEntry;
import net.obmevia.dao.omnistore.modal.FsEntry2SectionModel;

/**
 * The broker host is the only field; all per-request data travels through parameters, so the
 * single instance serves every caller.
 */
class SectionEntryManager {

	public static SectionEntryManager getInstance(){
		return LazyHolder.INSTANCE;
	}
	
	/**
	 * Passed to AuthenticationBrokerAPI; null or blank makes access return null and
	 * listSectionBelongToUser return an empty list.
	 */
	private String aaaBrokerHost;
	
	void setAaaBrokerHost(String aaaBrokerHost){
		this.aaaBrokerHost = aaaBrokerHost;
	}
	
	/**
	 * Returns null when no broker host is set or the entry has no light info, so callers must
	 * treat null apart from a deny result. The owner and public-library checks run before any
	 * broker call, so those cases need neither a user id nor section membership. Throws
	 * SQLException when the account has no user id or the broker call fails.
	 */
	GroupAwareAccessibility access(long account, long entryId, boolean isFolder, int operation, Connection conn) throws SQLException{
		if(null == aaaBrokerHost || 0 == aaaBrokerHost.trim().length()){
			return null;
		}
		
		DataAccess2FsEntryLightInfo info = GroupAwareEntryManager.getInstance().dbGetDataAccess2FsEntryLightInfo(entryId, isFolder, conn);
		if(info == null)
			return null;
		
		long ownerAccount = info.getAccount();
		/**
		 * 先判斷是不是自己的檔。
		 */
		if(account == ownerAccount){
			// The owner gets every bit whatever the sharing records say.
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_ALLOW_ALL, EMPTY_ANCESTORS, false);
		}
		
		/**
		 * 再判斷是否為公開檔案庫的檔
		 */
		if(GroupAwareEntryManager.getInstance().isContentProvider(ownerAccount)){
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, EMPTY_ANCESTORS, false);
		}
		
			
		Long contributorAccount = info.getContributorAccount();
		// A null contributor account means nobody is the contributor, so the flag is false.
		boolean isContributor = null != contributorAccount ? contributorAccount.longValue() == account : false ;
		
		/**
		 * 取得檔案或目錄被 share 到哪些 Section
		 */
		Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntryMap = FsEntry2SectionDAO.getSections(ownerAccount, conn);

		/**
		 * 取得該 account 所屬之 Mate UserId
		 */			
		String userId = AccountInfoDAO.getUserIdByAccount(account);
		// A missing user id is raised as an error rather than a deny, because the broker lookup
		// cannot run without it.
		if(null == userId || 0 == userId.trim().length()){
			throw new SQLException(StringUtils.objcat("UserId of account ", account, " is not found!"));
		}
		
			
		/**
		 * 取得該帳號所屬的企業群組
		 */
		ArrayList<SectionInfo> userSecInfoList = listSectionBelongToUser(userId);
		// A user in no section can match no shared section, so everything is denied before any
		// sharing record is read.
		if(userSecInfoList.isEmpty()){
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, EMPTY_ANCESTORS, false);
		}
			
		// A null CreatedTime marks an entry without its own DataAccess2FsEntry row, so the search
		// starts at its parent.
		if(null == info.getCreatedTime()){
			/**
			 * 本身沒有分享紀錄，須回溯到 User Hierarchy Root 才能判斷權限。
			 */
			long parent = info.getParent();
			return traverseTree2ResolvePrivilege(ownerAccount, account, parent, operation, sharedEntryMap, userSecInfoList, isContributor, conn);
		}
		
		boolean isGroupAware = info.isGroupAware();
		/**
		 * Directly get the permission entry from DataAccess2FsEntry if applied
		 */
		if(isGroupAware){
			// Only operations with neither the delete nor the update bit reach the section check;
			// passing handleTopFolder true lets a member-nibble shortfall fall back to the
			// contributor nibble.
			if((operation & MASK_DELETE) == 0 && (operation & MASK_UPDATE) == 0)
				return resolveDirectEntryAccessibility(ownerAccount, isGroupAware, account, entryId, isFolder, operation, sharedEntryMap, userSecInfoList, isContributor, info.getNonMemberPrivilege(), true);
			// Delete or update on a group-aware entry itself is always denied here, whatever the
			// section privilege.
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, new ArrayList<Long>(), isGroupAware);
		}
		
		// True only when operation has no bits outside MASK_READ; any other bit sends the request
		// up the folder tree.
		if((operation & MASK_READ) == operation)
			/**
			 * 非群組的分享只開放讀取；其他動作要回溯上層目錄判斷。
			 */
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, EMPTY_ANCESTORS, false);
		
		long parent = info.getParent();
		return traverseTree2ResolvePrivilege(ownerAccount, account, parent, operation, sharedEntryMap, userSecInfoList, isContributor, conn);
	}
	
	/**
	 * API and IO failures are logged and rethrown as SQLException, so callers handle a single
	 * exception type.
	 */
	ArrayList<SectionInfo> listSectionBelongToUser(String userId) throws SQLException{
		if(null == aaaBrokerHost || 0 == aaaBrokerHost.trim().length()){
			return new ArrayList<SectionInfo>();
		}
		
		UserTraverseUpwardSectionRequest req = new UserTraverseUpwardSectionRequest(userId);
		UserTraverseUpwardSectionResponse rsp = null;
		try {
			rsp = AuthenticationBrokerAPI.userTraverseUpwardSection(aaaBrokerHost, req);
		} catch (APIException e) {
			String msg = StringUtils.objcat("Use SQLException wrap APIException status code: ", e.getErrorCode());
			ThreadLocalLogger.getInstance().error(msg);
			throw new SQLException(msg);
		} catch (IOException e) {
			String msg = StringUtils.objcat("Use SQLException wrap IOException status code: ", e.getMessage());
			ThreadLocalLogger.getInstance().error(msg);
			throw new SQLException(msg, e);
		}
		ArrayList<SectionInfo> userSecInfoList = rsp.getSectioninfo();
		return userSecInfoList;
	}
	
	
	private GroupAwareAccessibility traverseTree2ResolvePrivilege(long ownerAccount
																, long account
																, long parent
																, int operation
																, Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntryMap
																, ArrayList<SectionInfo> userSecInfoList
																, boolean isContributor
																, Connection conn) throws SQLException{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The LEFT OUTER JOIN keeps folders without a sharing row; for them CreatedTime and
			// NonMemberPrivilege come back null.
			stmt = conn.prepareStatement("SELECT uft.FolderId, uft.Parent, da.CreatedTime, da.IsGroupAware, da.NonMemberPrivilege FROM UserFolderTable uft LEFT OUTER JOIN DataAccess2FsEntry da ON da.EntryId = uft.FolderId AND da.IsFolder = 1 WHERE uft.FolderId = ?");
			stmt.setLong(1, parent);
			rs = stmt.executeQuery();
			// The open statement is handed over so the helper can re-run the same query for each
			// ancestor; the finally block closes it once the helper returns or throws.
			return traverseTree2ResolvePrivilege_Aux(ownerAccount, account, operation, rs, stmt, sharedEntryMap, userSecInfoList, isContributor);
		} finally {
			DBUtils.closeQuietly(stmt, rs);
		}
	}
	
	
	/**
	 * Climbs one folder per loop pass: records the folder id, stops at the first folder whose
	 * sharing record decides the case, otherwise re-runs the statement with that folder's parent.
	 * The loop ends when a lookup finds no row, for example above the top folder, and everything
	 * is then denied.
	 */
	private GroupAwareAccessibility traverseTree2ResolvePrivilege_Aux(long ownerAccount
																	, long account
																	, int operation
																	, ResultSet rs
																	, PreparedStatement stmt
																	, Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntryMap
																	, ArrayList<SectionInfo> userSecInfoList
																	, boolean isContributor) throws SQLException {
		// Visited folder ids, nearest first; only the non-group read result returns this list.
		List<Long> ancestors = new ArrayList<Long>();
		while(rs.next()){
			int i = 0;
			long folderId = rs.getLong(++i);
			long parent = rs.getLong(++i);
			boolean hitSharedFolder = rs.getTimestamp(++i) != null;
			boolean isGroupAware = rs.getBoolean(++i);
			// getObject keeps SQL NULL as null, which resolveDirectEntryAccessibility turns into
			// deny-all for non-members.
			Integer nonMemberPrivilege = (Integer)rs.getObject(++i);
			
			ancestors.add(new Long(folderId));
			
			// A group-aware ancestor ends the walk with handleTopFolder false, so only
			// contributors get the contributor nibble; a non-group ancestor grants only an exact
			// MASK_READ request and otherwise the climb continues past it.
			if(hitSharedFolder){
				if(isGroupAware){
					boolean isFolder = true;
					boolean handleTopFolder = false;
					return resolveDirectEntryAccessibility(ownerAccount, isGroupAware, account, folderId, isFolder, operation, sharedEntryMap, userSecInfoList, isContributor, nonMemberPrivilege, handleTopFolder);
				} else {
					/**
					 * 如果為公開目錄，而且是讀取的動作，直接給予讀取權限。
					 */
					if(MASK_READ == operation)
						return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, ! isGroupAware);
				}
			}
			
			// Only the first row of each result is read, since FolderId picks one folder; rs now
			// holds the parent's result.
			stmt.setLong(1, parent);
			rs = stmt.executeQuery();
		}
		
		return new GroupAwareAccessibility(ownerAccount, operation, MASK_DENY_ALL, EMPTY_ANCESTORS, false);
	}
	
	
	/**
	 * Turns the section privilege of one entry into an accessibility; with isGroupAware false
	 * every branch grants read only.
	 */
	private GroupAwareAccessibility resolveDirectEntryAccessibility(long ownerAccount
																, boolean isGroupAware
																, long account
																, long entryId
																, boolean isFolder
																, int operation
																, Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntryMap
																, ArrayList<SectionInfo> userSecInfoList
																, boolean isContributor
																, Integer nonMemberPrivilege
																, boolean handleTopFolder) throws SQLException{
		// A direct entry result carries no ancestor path.
		List<Long> ancestors = EMPTY_ANCESTORS;
		
		/**
		 * 先由記錄權限的那一格來判斷檔案狀態
		 */
		Integer rawPrivilege = resolveDirectPrivilege(entryId, isFolder, sharedEntryMap, userSecInfoList);
		
		/**
		 * 無此紀錄：群組目錄視為意外事件，其餘給予讀取權限。
		 */
		if(rawPrivilege.equals(APPLY_PUBLIC_FOLDER_PRIVILEGE)){
			// A group-aware entry must be shared to some section, so a missing record raises an
			// error instead of falling back to read.
			if(isGroupAware)
				throw new SQLException(StringUtils.objcat("There is no FsEntry2Section record for GroupAware entryId(", entryId, "), isFolder(", isFolder, ")!"));
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, isGroupAware);
		}
		
		if(isGroupAware){
			/*
			 * 儘管資料庫本身允許有記錄，但無此紀錄應為意外事件
			 */
			if(sharedEntryMap.isEmpty())
				throw new SQLException(StringUtils.objcat("There is no FsEntry2Section record for GroupAware entryId(", entryId, "), isFolder(", isFolder, ")!"));
				
			/**
			 * 不屬於分享的群組，使用 NonMemberPrivilege。
			 */
			if(rawPrivilege.equals(APPLY_OTHER_PRIVILEGE)){
				// The user shares no section with the entry: NonMemberPrivilege applies, or
				// deny-all when that column is null.
				int otherPrivilege = (null != nonMemberPrivilege ? nonMemberPrivilege.intValue() : MASK_DENY_ALL); 
				return new GroupAwareAccessibility(ownerAccount, operation, otherPrivilege, ancestors, isGroupAware);
			}
			
			// Raw privilege packs two nibbles, e.g. 0x5C gives contributor (0x5C & 0xF0) >> 4 = 5
			// and member 0x5C & 0x0F = 12; the default 0xFF gives 15 to both.
			int shiftedPrivilege = MASK_DENY_ALL;
			/**
			 * ([xxxx]_0000)
			 */
			int contributorPrivilege4GroupFile = (rawPrivilege & 0x00_00_00_f0) >> 4;
			/**
			 * Member(0000_[xxxx])
			 */
			int memberPrivilege4GroupFile = rawPrivilege & 0x00_00_00_0f;
			
			/**
			 * 頂層目錄且 Member 權限不足時取高四位元。
			 * 否則 Contributor 取高四位元，其餘取 Member 權限。
			 */
			if(handleTopFolder && (operation & memberPrivilege4GroupFile) != operation){
				// For the entry itself, any member shortfall switches to the contributor nibble
				// even for non-contributors, e.g. operation 0x3 with member 0xC: 0x3 & 0xC = 0,
				// not 3, so contributor 5 is used.
				shiftedPrivilege = contributorPrivilege4GroupFile;
			} else {
				shiftedPrivilege = (isContributor ? contributorPrivilege4GroupFile : memberPrivilege4GroupFile);
			}
			return new GroupAwareAccessibility(ownerAccount, operation, shiftedPrivilege, ancestors, isGroupAware);
		} else {
			/**
			 * 不是 Group Aware。直接給予讀取權限。
			 */
			return new GroupAwareAccessibility(ownerAccount, operation, MASK_READ, ancestors, ! isGroupAware);
		}
	}
	
	/**
	 * Returns the privilege of the first shared section, in the set's iteration order, whose id
	 * equals one of the user's section ids; APPLY_PUBLIC_FOLDER_PRIVILEGE when the map has no set
	 * for the entry, APPLY_OTHER_PRIVILEGE when no section matches.
	 */
	Integer resolveDirectPrivilege(long entryId
								, boolean isFolder
								, Map<FsEntry, Set<FsEntry2SectionModel>> sharedEntryMap
								, ArrayList<SectionInfo> accountSecInfoList){
		
		FsEntry entry = new FsEntry(entryId, isFolder);
		Set<FsEntry2SectionModel> beSharedSectionSet = sharedEntryMap.get(entry);
		
		/**
		 * 沒有被分享到任何 Section
		 */
		if(beSharedSectionSet == null)
			return APPLY_PUBLIC_FOLDER_PRIVILEGE;
	
		Iterator<FsEntry2SectionModel> iterator = beSharedSectionSet.iterator();
		while(iterator.hasNext()){
			FsEntry2SectionModel fsEntry2Section = iterator.next();
			for(SectionInfo accessorSec : accountSecInfoList){
				String accessorSecId = accessorSec.getId();
				if(fsEntry2Section.getSectionId().equals(accessorSecId)){
					Integer sectionPrivilege = fsEntry2Section.getPrivilege();
					// A null section privilege counts as full access: 0xFF sets all eight bits,
					// both nibbles.
					Integer defaultPrivilege = new Integer(0x00_00_00_ff);
					
					/**
					 * 沒有記錄 privilege 時預設權限是完全開啟
					 */
					Integer privilege = null != sectionPrivilege ? sectionPrivilege : defaultPrivilege;
					return privilege;
				}
			}
		}
		
		return APPLY_OTHER_PRIVILEGE;
	}
	
	/**
	 * Private so the holder's instance is the only one.
	 */
	private SectionEntryManager() {}
	
	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
	 * initialisation makes that one-time creation thread-safe.
	 */
	private static class LazyHolder{
		private static final SectionEntryManager INSTANCE = new SectionEntryManager();
	}
}
