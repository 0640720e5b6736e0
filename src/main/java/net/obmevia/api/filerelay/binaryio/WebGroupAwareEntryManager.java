/*
 * Wraps GroupAwareEntryManager access checks for files and folders, translating its accessibility
 * result into relay error codes, and enforces a shared root folder's quota before an upload. Each
 * ACL method asks for a single permission mask. It then tells an entry that cannot be found (null,
 * or neither accessible nor group aware) apart from one that exists but denies the account. The
 * accessibility object is returned only when access is granted. Database failures in the ACL
 * checks become code 11 with a DB error return code, while the quota check uses code 999.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.dao.omnistore.model.DataAccess2FsEntryModel;
import com.zallenor.dao.omnistore.model.UserFolderModel;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.sql.SQLException;

import net.obmevia.dao.omnistore.DataAccess2FsEntryModelDAO;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.UserFolderTableDAO;

public class WebGroupAwareEntryManager {
	public static WebGroupAwareEntryManager self = new WebGroupAwareEntryManager();
	public static WebGroupAwareEntryManager getInstance(){
		return self;
	}
	private GroupAwareEntryManager aclMgr = GroupAwareEntryManager.getInstance(); 
	
	private WebGroupAwareEntryManager(){}
	
	public GroupAwareEntryManager.GroupAwareAccessibility getGroupFileReadACL(long activeAccount,long fileid) throws APIException{
		
		try {
			// The boolean argument is false in both file checks and true in the folder check.
			GroupAwareEntryManager.GroupAwareAccessibility acl = aclMgr.access(activeAccount, fileid, false,  GroupAwareEntryManager.MASK_READ);
			// An entry that is neither accessible nor group aware is reported as a missing file
			// (219), the same as a null result.
			if(acl ==null || (acl.isAccessable()==false && acl.isGroupAware()==false)){
				throw new APIException(219,StringUtils.objcat("FILE_NOT_EXISTED_INT - fileid:",fileid),ReturnCode.WRELAY_DENIED);
			}
			// After the check above, the only denial left is a group-aware file the account may
			// not read, reported as 245.
			if(acl.isAccessable()==false && acl.isGroupAware()==true){
				throw new APIException(245,StringUtils.objcat(activeAccount," has no accessibiliy on file:" ,fileid),ReturnCode.WRELAY_DENIED);
			}
			return acl;
		} catch (SQLException e) {
			throw new APIException(11, e,ReturnCode.APIEXP_DB_ERR);
		}
		
	}
	
	public GroupAwareEntryManager.GroupAwareAccessibility getGroupFolderCreateACL(long activeAccount, long folderid) throws APIException{
		try {
			GroupAwareEntryManager.GroupAwareAccessibility acl = aclMgr.access(activeAccount, folderid, true,  GroupAwareEntryManager.MASK_CREATE);
			if(acl ==null || (acl.isAccessable()==false && acl.isGroupAware()==false)){
				throw new APIException(218,StringUtils.objcat("FOLDER_NOT_EXISTED_INT - folderid:",folderid ),ReturnCode.WRELAY_DENIED);
			}
			
			// Any entry still inaccessible here must be group aware, so this reports 245 for a
			// folder the account may not create in.
			if(acl.isAccessable()==false){
				throw new APIException(245,StringUtils.objcat(activeAccount," has no accessibiliy on folder:" ,folderid),ReturnCode.WRELAY_DENIED);
			}

			return acl;
		} catch (SQLException e) {
			throw new APIException(11, e,ReturnCode.APIEXP_DB_ERR);
		}
	}
	
	public GroupAwareEntryManager.GroupAwareAccessibility getGroupFileUpdateACL(long activeAccount,long fileid) throws APIException{
		try {
			GroupAwareEntryManager.GroupAwareAccessibility acl = aclMgr.access(activeAccount, fileid, false,  GroupAwareEntryManager.MASK_UPDATE);
			if(acl ==null || (acl.isAccessable()==false && acl.isGroupAware()==false)){
				throw new APIException(219,StringUtils.objcat("FILE_NOT_EXISTED_INT - fileid:",fileid ),ReturnCode.WRELAY_DENIED);
			}
			if(acl.isAccessable()==false){
				throw new APIException(245,StringUtils.objcat(activeAccount," has no accessibiliy on fileid:" ,fileid),ReturnCode.WRELAY_DENIED);
			}
			return acl;
		} catch (SQLException e) {
			throw new APIException(11, e,ReturnCode.APIEXP_DB_ERR);
		}
	}
	
	/**
	 * A null size skips the check entirely. The quota comes from the shared root's data-access
	 * entry. A missing entry, or a quota of zero or less, enforces nothing and returns before the
	 * folder row is read.
	 */
	public void checkGroupAwareFolderQuota(long sharedRootFolderId,Long fileSize) throws APIException{
		if(fileSize == null) return;
		Long folderQuota=null;
		try {
			DataAccess2FsEntryModel accessEntry = DataAccess2FsEntryModelDAO.getInstance().load(sharedRootFolderId,true);
			if(accessEntry !=null){
				folderQuota = accessEntry.getFolderQuota();
			}
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}
		if(folderQuota ==null || folderQuota<=0) return;
		
		try {
			// A missing folder row raises 218, which passes the SQLException catch unchanged.
			UserFolderModel uft = UserFolderTableDAO.getByFolderId(sharedRootFolderId);
			if(uft == null){ 
				throw new APIException(218,StringUtils.objcat("Folder ID ",sharedRootFolderId," not found!"));
			}
			// Rejects only when tree size plus file size is strictly greater than the quota.
			// Example: with a quota of 1000 and a tree size of 900, a 100-byte file passes and a
			// 101-byte file raises 242.
			if(uft.getTreeSize()+fileSize>folderQuota){
				throw new APIException(242,"Upload this  file will exceed groupaware folderQuota!");
			}
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}		
	}
}
