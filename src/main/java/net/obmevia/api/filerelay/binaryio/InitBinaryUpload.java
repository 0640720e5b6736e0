/*
 * Handles the first request of a binary upload. It validates the caller, the target folder, the
 * quota and the file name. It then chooses one of three outcomes: link the file to bytes already
 * stored under the same checksum, open a fresh upload transaction, or resume an earlier
 * transaction from its stored offset. service runs the checks in order and throws APIException on
 * the first failure, and one outer catch turns that into an error response carrying the
 * exception's code. Rescue requests branch off early to rescueFileUpload, and one database
 * connection per request is opened and then closed in a finally block.
 */
package net.obmevia.api.filerelay.binaryio;

import com.brireria.cloud.pearl.Event;
import com.brireria.cloud.pearl.EventEnqueuer;
import com.brireria.cloud.pearl.EventProxy;
import com.brireria.cloud.pearl.EventSystemException;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.brireria.dao.omnistore.SystemFolderManager;
import com.brireria.event.NewFsEntryEventData;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.dao.omnistore.UserFileModelDAO;
import com.zallenor.dao.omnistore.model.BasePendingDeleteFolderModelDAO;
import com.zallenor.dao.omnistore.model.BaseUpdateTreeSizeAndQuotaModelDAO;
import com.zallenor.dao.omnistore.model.FileDiffTrunkModel;
import com.zallenor.dao.omnistore.model.UpdateTreeSizeAndQuotaModel;
import com.zallenor.dao.omnistore.model.UserFileModel;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.DateUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.AccessLogFilter;
import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.RelayAPIConfig;
import net.obmevia.api.filerelay.directio.VideoConvertManager;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.filerelay.utils.SidProgkeyAuthorizer;
import net.obmevia.api.util.AttributeAnalyze;
import net.obmevia.api.util.AttributeExtractFields;
import net.obmevia.api.util.GenerateMessageId;
import net.obmevia.dao.omnistore.ChecksumTableDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.PseudoFolderDAO;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.UploadTransactionDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.UserLostFilesDAO;
import net.obmevia.dao.omnistore.UserQuotaTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.ChecksumTable;
import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UploadTransaction;
import net.obmevia.dao.omnistore.modal.UserCapacityAndQuotaModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserFolderTable;
import net.obmevia.dao.omnistore.modal.UserLostFiles;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Servlet whose only entry point is service; it keeps no per-request state in fields, so every
 * value lives in locals or in the request and response objects handed to the helpers.
 */
public class InitBinaryUpload extends HttpServlet {

    /**
     * Main logger; a level set directly on it also decides which form of the parsed request is
     * logged.
     */
    private static Logger log = Logger
            .getLogger(InitBinaryUpload.class);
    /**
     * Named logger that receives storage probe failures for checksum-table locations, each line
     * tagged with the request uuid and the CSID.
     */
    private static Logger csidLog = Logger
            .getLogger("CSID");

    /**
     * Runs the whole init flow for one request. Order matters: the account is resolved, and for
     * group folders swapped to the folder owner, before the quota and folder checks run, so those
     * checks apply to the owner. Every failure is thrown as APIException and answered by the catch
     * at the end. On success one response is sent, then follow-up work for a newly linked file is
     * queued.
     */
    protected void service(HttpServletRequest req, HttpServletResponse rsp)
            throws ServletException, IOException {

        StringBuilder msg = new StringBuilder();
        // Prefix for every log line of this request; it is empty when no webrelay.UUID attribute
        // was set, otherwise the id followed by a comma and a space.
        String uuid = "";
        if (req.getAttribute("webrelay.UUID") != null)
            uuid = (String) req.getAttribute("webrelay.UUID") + ", ";
        // Binds the logger and prefix to this thread so that ThreadLocalLogger calls below carry
        // the same uuid.
        ThreadLocalLogger.getInstance().init(log, uuid);
        log.info(uuid + "Initial binary upload start");

        // check uploading file size
        boolean ENABLE_UPLOAD_LIMITED = NumberUtils.toInt(SystemVariablesDAO
                .getInstance().getValue("UPLOAD_SINGLE_FILESIZE_ENABLE"), 0) == 1;

        InitBinaryUploadRequest ibuReq = null;
        try {
            // The storage facade is created once and passed to the checksum-location probes, the
            // resume path check and rescueFileUpload.
            AmberOSFacade facade = AmberOSFacade.getInstance(AmosUtils.getAmosToken(getServletContext()));
            try {
                // Parsing failures are logged and rethrown with the same code and message, so the
                // outer catch reports them to the client as they are.
                ibuReq = new InitBinaryUploadRequest(req);
            } catch (APIException e) {
                log.error(uuid + "Receiving parameters fail:" + e.getMessage());
                throw new APIException(e.getErrorCode(), e.getMessage());
            }
            // getLevel returns only a level set directly on this logger, so the shorter toString
            // form is logged only when INFO is set explicitly; any other or inherited level logs
            // the debug form.
            if (log.getLevel() == Level.INFO) {
                log.info(uuid + "InitBinaryRequest:" + ibuReq.toString());
            } else {
                log.info(uuid + "InitBinaryRequest:" + ibuReq.toDebugString());
            }
            // Stored on the request object so rescueFileUpload can prefix its log lines without
            // receiving the local uuid.
            ibuReq.setUUID(uuid);

            AccountInfo aInfo = null;
            // The account comes from a request attribute set before this servlet runs; a missing
            // attribute or a null value ends the request with code 999.
            if (req.getAttribute("webrelay.AccountInfo") != null) {
                msg.delete(0, msg.length());
                aInfo = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
                if (aInfo != null) {
                    msg.append("Account:").append(aInfo.getAccount());
                    msg.append(", UserId:").append(aInfo.getUserid());
                } else {
                    msg.append(" AccountInfo: null");
                }
                log.debug(uuid + msg.toString());
            }
            if (aInfo == null) {
                msg.delete(0, msg.length());
                msg.append("Fetch Account & UserId fail");
                log.error(uuid + msg.toString());
                throw new APIException(999, msg.toString());
            }
            ibuReq.setAInfo(aInfo);

            // Auto-version mode: without an explicit FileId, a file with the same raw name in the
            // target folder becomes the target, so this upload is handled as a new version of it.
            // For pseudo folders the lookup is also narrowed by account.
            if (ibuReq.getFileId() == null
                    && ibuReq.getAutoVersion() == true) {
                // get FileId by Account and FolderId and Raw File Name
                try {
                    Long fileId = null;
                    if (PseudoFolderDAO.getInstance().IsPseudoFolder(ibuReq.getParentFolderId())) {
                        fileId = UserFileTableDAO.getFileIdByAccountAndFolderAndRawFileName(aInfo.getAccount(),
                                ibuReq.getParentFolderId(),
                                ibuReq.getRawFileName());
                    } else {
                        fileId = UserFileTableDAO
                                .getFileIdByFolderAndRawFileName(
                                        ibuReq.getParentFolderId(),
                                        ibuReq.getRawFileName());
                    }
                    // Only a positive id fills in the missing FileId; any other result leaves the
                    // request as a new-file upload.
                    if (fileId > 0) {
                        ibuReq.setFileId(fileId);
                    }
                } catch (SQLException e) {
                    msg.delete(0, msg.length());
                    msg.append("DB Error on getting fileid in AV mode.");
                    msg.append(" folderid:")
                        .append(ibuReq.getParentFolderId());
                    msg.append(" filename:")
                        .append(ibuReq.getRawFileName())
                        .append(e.getMessage());
                    log.error(uuid + msg, e);
                    throw new APIException(999, msg.toString());
                }
            }

            // check SID & progkey
            if (ibuReq.isGroupAware()) {
                // Group-aware uploads are checked against the group folder's access rules rather
                // than plain ownership; the SID and progkey check is part of that unless
                // configuration disables it.
                if (!RelayAPIConfig.SKIPSIDPROGKEYCHECK) {
                    SidProgkeyAuthorizer sidKeyChecker = new SidProgkeyAuthorizer();
                    sidKeyChecker.identityVerify(
                            new HttpRequestWrapper(req), aInfo.getUserid());
                }

                // The parent folder is needed this early because the create ACL is looked up by
                // it; the same check further down covers requests that are not group-aware.
                if (ibuReq.getParentFolderId() == null) {
                    ThreadLocalLogger.getInstance().error("Parent folder can not be empty!");
                    throw new APIException(218, "Parent folder can not be empty!");
                }

                long activeAccount = aInfo.getAccount();
                GroupAwareEntryManager.GroupAwareAccessibility acl = null;
                // A known FileId asks for update rights on that file; otherwise create rights are
                // asked on the parent folder.
                if (ibuReq.getFileId() != null) {
                    // 換版本
                    acl = WebGroupAwareEntryManager.getInstance()
                            .getGroupFileUpdateACL(activeAccount, ibuReq.getFileId());
                } else {
                    // 加新檔
                    acl = WebGroupAwareEntryManager.getInstance()
                            .getGroupFolderCreateACL(activeAccount,
                                    ibuReq.getParentFolderId());
                }
                // When the folder belongs to another account, the upload is charged to the owner.
                // Quota is checked on the last entry of acl.getAncestors(), or on the parent
                // itself when that list is empty. For example, ancestors [12, 7, 3] check folder
                // 3. aInfo is then replaced by the owner, so all later quota, folder and file
                // lookups use the owner's account.
                if (acl.getOwnerAccount() != activeAccount) {
                    long groupAwareRoot = ibuReq.getParentFolderId();
                    List<Long> ancestors = acl.getAncestors();
                    if (!ancestors.isEmpty()) {
                        groupAwareRoot = ancestors.get(ancestors.size() - 1);
                    }
                    // 在群組資料夾上傳，所以轉移到群組資料夾的擁有者
                    WebGroupAwareEntryManager.getInstance()
                        .checkGroupAwareFolderQuota(groupAwareRoot,
                            ibuReq.getFileSize());
                    AccountInfo owner = WebAccountInfoManager.getInstance()
                            .getAccountInfo(acl.getOwnerAccount());
                    ibuReq.setAInfo(owner);
                    aInfo = owner;

                    // The acting user survives only as a request message here; the contributor of
                    // a new file row is later read again from the webrelay.AccountInfo attribute,
                    // which still holds the acting user.
                    AccountInfo realUploader
                        = WebAccountInfoManager.getInstance()
                            .getAccountInfo(activeAccount);
                    req.setAttribute("webrelay.message", StringUtils.objcat("Real uploader (", realUploader.getUserid(), ")"));
                }
            }

            // A checksum is required on every path, including rescue and resume, because
            // deduplication and transaction matching both compare it.
            if (ibuReq.getChecksum() == null) {
                msg.delete(0, msg.length());
                msg.append("File's checksum can not be empty!");
                log.error(uuid + msg.toString());
                throw new APIException(250, msg.toString());
            }

            // 判斷是否是 rescue file
            if (ibuReq.isRescuing()) {
                // Rescue requests skip every folder, quota and duplication check below and are
                // answered entirely by rescueFileUpload; without a FileId they end with code 3.
                if (ibuReq.getFileId() != null) {
                    rescueFileUpload(ibuReq, rsp, facade);
                    return;
                } else {
                    msg.delete(0, msg.length());
                    msg.append("It's a rescue uploading,");
                    msg.append(" but FileId is empty!");
                    log.error(uuid + msg.toString());
                    throw new APIException(3, msg.toString());
                }
            }

            // One connection serves every query that follows; the finally at the end of the next
            // try closes it on every exit, including thrown APIExceptions.
            Connection conn = null;
            try {
                conn = ConnectionUtil.getConnection();
            } catch (SQLException e) {
                msg.delete(0, msg.length());
                msg.append("Fetching db connection error:")
                    .append(e.getMessage());
                log.error(ibuReq.getUUID() + msg.toString());
                throw new APIException(999, msg.toString(), e);
            }

            try {
            // check uploading file name
            if (ibuReq.getFileDisplay() == null) {
                msg.delete(0, msg.length());
                msg.append("File name can not be empty!");
                log.error(uuid + msg.toString());
                throw new APIException(211, msg.toString());
            }

            // check uploading file name length
            if (ibuReq.getRawFileName().length() > 256) {
                // Reached only for raw names longer than 256 characters; a name of exactly 256
                // passes.
                msg.delete(0, msg.length());
                msg.append("File name length is exceed!");
                log.error(uuid + msg.toString());
                throw new APIException(213, msg.toString());
            }

            // check uploading folder id is not empty
            if (ibuReq.getParentFolderId() == null) {
                msg.delete(0, msg.length());
                msg.append("Parent folder can not be empty!");
                log.error(uuid + msg.toString());
                throw new APIException(218, msg.toString());
            }

            // The per-package maximum applies only when the UPLOAD_SINGLE_FILESIZE_ENABLE system
            // variable is 1, package info is present with a positive limit, and the client sent a
            // size; a missing size skips the check.
            if (ENABLE_UPLOAD_LIMITED) {
                // check max file size if any
                UserServiceQuota packageInfo = null;
                if (req.getAttribute("webrelay.PackageInfo") != null) {
                    packageInfo = (UserServiceQuota) req
                            .getAttribute("webrelay.PackageInfo");
                }
                if (packageInfo != null
                        && packageInfo.getMaxFileSize() > 0
                        && ibuReq.getFileSize() != null
                        && ibuReq.getFileSize() > packageInfo.getMaxFileSize()) {
                    msg.delete(0, msg.length());
                    msg.append("File size has exceed limits");
                    log.error(uuid + msg.toString());
                    throw new APIException(221, msg.toString());
                }
            }

            // check uploading file size && user states && used quota
            UserCapacityAndQuotaModal userQuota = null;
            try {
                log.debug(uuid + "Fetching user's capacity & used quota & state");
                // Capacity, used quota, state and package id are read for the account now in
                // aInfo, which is the group owner after a swap.
                userQuota = UserQuotaTableDAO.getUserCapacityAndUsedQuota(
                        aInfo.getAccount(), conn);
            } catch (SQLException e1) {
                msg.delete(0, msg.length());
                msg.append("Checking user state and used quota error:")
                        .append(e1.getMessage());
                log.error(uuid + msg.toString());
                throw new APIException(999, msg.toString(), e1);
            }
            // A null result without an SQL error is also fatal and ends with code 999.
            if (userQuota == null) {
                msg.delete(0, msg.length());
                msg.append("Checking user state and used quota fail!");
                log.error(uuid + msg.toString());
                throw new APIException(999, msg.toString());
            }
            log.info(uuid + "Fetched user's capacity & used quota & state successful");
            // Either state bit 8 or bit 32 blocks the upload with code 226, and all other bits are
            // ignored. For example, state 40 sets both bits and blocks, while state 4 passes.
            if ((userQuota.getState() & 8) == 8
                    || (userQuota.getState() & 32) == 32) {
                String message = StringUtils.objcat(
                        "Acess deny User State:",
                        userQuota.getState());
                log.error(uuid + message);
                throw new APIException(226, message);
            }

            // The capacity check is skipped when the package attribute string has at least four
            // characters and the fourth is '1'. Otherwise usage equal to or above capacity blocks
            // with 224. The incoming file size is not added, so an account at 99 of 100 can still
            // start a large upload.
            String pkgattrs = PackageAttrDAO.getInstance().getPackageAttrs(userQuota.getPackageId());
            if ((pkgattrs==null || pkgattrs.length()<4 || pkgattrs.charAt(3) != '1') && userQuota.getUsedQuota() >= userQuota.getPackageCapacity()) {
                String message = StringUtils.objcat(
                        "Total usage has exceed user capacity.",
                        " PackageCapacity:", userQuota.getPackageCapacity(),
                        ", Used Quota:", userQuota.getUsedQuota());
                log.error(uuid + message);
                throw new APIException(224, message);
            }

            // check target folder's existence
            Long rootFolder = null;
            // Parent id -3 and pseudo folders get their root id directly and skip the folder-table
            // lookup below.
            boolean isBackupFolder = (ibuReq.getParentFolderId() == -3);
            if (isBackupFolder) {
                rootFolder = -3L;
            } else if (FileUpload.IsPseudoFolder(ibuReq.getParentFolderId())) {
                // 虛擬folder屬於跟目錄
                rootFolder = ibuReq.getParentFolderId();
            }
            if (!isBackupFolder
                    && !FileUpload.IsPseudoFolder(ibuReq
                            .getParentFolderId())) {
                try {
                    log.debug(uuid + "Checking destination folder's existence");
                    UserFolderTable folder = null;
                    // For group-aware uploads the folder is read under the owner that the create
                    // ACL returns; an inaccessible or null ACL leaves folder null, and that is
                    // reported as a missing folder.
                    if (ibuReq.isGroupAware()) {
                        GroupAwareEntryManager.GroupAwareAccessibility acl
                            = GroupAwareEntryManager.getInstance().access(
                                    aInfo.getAccount(),
                                    ibuReq.getParentFolderId(),
                                    true,
                                    GroupAwareEntryManager.MASK_CREATE);
                        if (acl != null && acl.isAccessable()) {
                            folder = UserFolderTableDAO
                                    .getFolderInfoByAccountFolderId(acl
                                                    .getOwnerAccount(),
                                            ibuReq.getParentFolderId());
                        }
                    } else {
                        folder = UserFolderTableDAO
                                .getFolderInfoByAccountFolderId(aInfo
                                                .getAccount(),
                                        ibuReq.getParentFolderId(), conn);
                    }
                    if (folder == null) {
                        log.error(uuid + "Destination folder is not existed!");
                        throw new APIException(218, "Destination folder is not existed.");
                    }
                    // also need to check pending delete folder state
                    if (BasePendingDeleteFolderModelDAO.getInstance().findByAccountAndFolderId(conn, aInfo.getAccount(), ibuReq.getParentFolderId()) != null) {
                        // A folder that exists but is queued for deletion is refused with the same
                        // code as a missing one.
                        log.error(uuid + "Destination folder is pending delete!");
                        throw new APIException(218, "Destination folder is pending delete.");
                    }

                    // get RootFolderId
                    rootFolder = folder.getRootFolderId();

                    //rootfolderid系統資料夾下載目錄無法上傳
                    if (rootFolder != null) {
                        // The folder's root id is compared with the parent of the account's
                        // MyRecycleBin and MyWastebin system folders as strings; a match refuses
                        // the upload with 218. A null root id or missing system folder skips the
                        // comparison.
                        long account = folder.getAccount();
                        String MY_RECYCLEBIN = "MyRecycleBin";
                        String MY_WASTEBIN = "MyWastebin";
                        UserFolderTable myRecycleBin = SystemFolderManager.getInstance().getPersonalSystemFolder(account, MY_RECYCLEBIN);
                        UserFolderTable myWastebin = SystemFolderManager.getInstance().getPersonalSystemFolder(account, MY_WASTEBIN);
                        if (myRecycleBin != null)
                        {
                            if (myRecycleBin.getParent().equals(rootFolder.toString()))
                            {
                                throw new APIException(218, "Cann't upload file to MyRecycleBin");
                            }
                        }
                        if (myWastebin != null)
                        {
                            if (myWastebin.getParent().equals(rootFolder.toString()))
                            {
                                throw new APIException(218, "Cann't upload file to MyWastebin");
                            }
                        }
                    }
                    // The folder row overrides the earlier value, so a regular folder flagged as
                    // backup also demands the backup flag in the next check.
                    isBackupFolder = (folder.getIsbakfolder() == 1);
                    log.info(uuid + "Checked destination folder's existence OK, "
                            + "IsBackupFolder:" + folder.getIsbakfolder());
                } catch (SQLException e) {
                    msg.delete(0, msg.length());
                    msg.append("Checked destination folder's existence error:")
                            .append(e.getMessage());
                    log.error(uuid + msg.toString());
                    throw new APIException(999, msg.toString(), e);
                }
            }
            // full backup is not supported when upload to backup folder
            if (isBackupFolder && ibuReq.getBackupFlag() != 1) {
                // Uploads into backup folders must carry backup flag 1; any other value ends with
                // code 253.
                msg.delete(0, msg.length());
                msg.append("Access Deny, Target folder (")
                        .append(ibuReq.getParentFolderId())
                        .append(") a backup folder!");
                log.error(uuid + msg.toString());
                throw new APIException(253, msg.toString());
            }

            // check file already existed
            UserFileTable userFile = null;
            String orgChecksum = null;
            long orgFileSize = 0;
            StorageLocationModal orgLocation = null;
            // When replacing an existing file, its row must belong to the account, sit in the
            // requested parent folder and not be deleted. Its checksum, size and two storage
            // locations are kept for the dedup comparison, the response and the recycled-location
            // update.
            if (ibuReq.getFileId() != null) {
                try {
                    log.debug(uuid + "Fetching user file info by FileId (" + ibuReq.getFileId() + ")");
                    userFile = UserFileTableDAO
                            .getUserFileByIdAndAccount(aInfo.getAccount(),
                                    ibuReq.getFileId(), conn);
                    // 跨移資料夾
                    if (userFile != null && userFile.getParent() != ibuReq.getParentFolderId()) {
                        throw new APIException(218, "reuse fileid's parentid folder != request parent folderid");
                    }
                } catch (SQLException e) {
                    msg.delete(0, msg.length());
                    msg.append("Fetching file information by FileId (")
                            .append(ibuReq.getFileId()).append(") fail:")
                            .append(e.getMessage());
                    log.error(uuid + msg.toString());
                    throw new APIException(999, msg.toString(), e);
                }
                if (userFile == null || userFile.getIsdeleted() == 1
                        || userFile.getIsorigdeleted() == 1) {
                    // A missing row and a deleted one both end with code 219; only the message
                    // differs.
                    int errCode = 219;
                    String str = StringUtils.objcat("FileId:", ibuReq.getFileId());
                    if (userFile == null) {
                        str = StringUtils.objcat(str, " is not existed!");
                    } else if (userFile.getIsdeleted() == 1
                            || userFile.getIsorigdeleted() == 1) {
                        str = StringUtils.objcat(str, " has been deleted!");
                    } else if (isBackupFolder) {
                        // upload file already existed
                        str = StringUtils
                                .objcat(str,
                                        " is existed! Full backup couldn't replace an existed file!");
                        errCode = 240;
                    }
                    log.error(uuid + str);
                    throw new APIException(errCode, str);
                }
                // orgChecksum is sent back in the response unless the identical-content shortcut
                // clears it.
                orgChecksum = userFile.getChecksum();
                orgFileSize = userFile.getFilesize();
                orgLocation = new StorageLocationModal(new String[] {
                        userFile.getLocation1(), userFile.getLocation2() });
                log.info(uuid + "Fetched user file info by FileId ("
                        + ibuReq.getFileId()
                        + ") successful, checksum=[" + orgChecksum + "]");
            }
            // check file duplication only with none-encrypted file
            if (ibuReq.getEncryptedFlag() != 1
                    && ibuReq.getFileId() == null
                    && ibuReq.getParentFolderId() != -1 // recylebin
                    && ibuReq.getParentFolderId() != -4 // ALL
                    && ibuReq.getParentFolderId() != -9 // shared by me
                    && ibuReq.getParentFolderId() != -11 // shared to me
            ) {
                // The name collision check runs only for unencrypted new files outside the listed
                // special folder ids; uploads that carry a FileId skip it.
                try {
                    log.debug(uuid + "Checking file name duplication");
                    // ret holds status, file id, folder id and the IsOrigDeleted flag in that
                    // order, matching the log line below.
                    Long[] ret = UserFileTableDAO.checkFileNameExisted(
                            aInfo.getAccount(), ibuReq.getParentFolderId(),
                            ibuReq.getRawFileName(),
                            ibuReq.getFileDisplay(), conn);
                    msg.delete(0, msg.length());
                    if (ret.length >= 4) {
                        msg.append("Status=").append(ret[0]);
                        msg.append(", FileId=").append(ret[1]);
                        msg.append(", FolderId=").append(ret[2]);
                        msg.append(", IsOrigDeleted=").append(ret[3]);
                    }
                    log.info(uuid + "Checked file name duplication OK :" + msg.toString());
                    // A conflict needs status 1 with IsOrigDeleted 0. For example, {1, 55, 0, 0}
                    // is a file with the same name and {1, 0, 12, 0} is a subfolder with the same
                    // name; both end with 214. {1, 55, 0, 1} passes.
                    if (ret[0] == 1 && ret[3] == 0) {
                        msg.delete(0, msg.length());
                        if (ret[1] > 0) {
                            msg.append(ibuReq.getRawFileName()).append(" File name is already existed!");
                            if (ret[3] == 1) {
                                msg.append("(IsOrigDeleted=1)");
                            }
                            log.error(uuid + msg.toString());
                            throw new APIException(214, msg.toString());
                        } else if (ret[2] > 0) {
                            msg.append(ibuReq.getRawFileName()).append("File name is duplicated with subfolder!");
                            if (ret[3] == 1) {
                                msg.append("(IsOrigDeleted=1)");
                            }
                            log.error(uuid + msg.toString());
                            throw new APIException(214, msg.toString());
                        }
                    }
                } catch (SQLException e2) {
                    msg.delete(0, msg.length());
                    msg.append("Checking file name is existed error:")
                            .append(e2.getMessage());
                    log.error(uuid + msg.toString());
                    throw new APIException(999, msg.toString(), e2);
                }
            }

            // check,insert upload transaction information
            boolean isNewFile = ibuReq.getTransactionId() == null;
            long offset = 0;
            UploadTransaction upload = null;
            Long fileId = null;
            // A blank attribute is replaced by a generated one, so every stored row and
            // transaction gets an attribute and getLastWriteTime has something to parse.
            if (ibuReq.getAttribute() == null
                    || ibuReq.getAttribute().trim().length() == 0) {
                ibuReq.setAttribute(FileTools.makeFileAttribute());
            }

            // No transaction id means a fresh init. A given id means the client resumes an earlier
            // transaction and gets back the offset to continue from.
            if (isNewFile) {
                ChecksumTable ct = null;

                // Dedup needs both checksum and size; without a size no shortcut is tried and a
                // fresh transaction follows.
                if (ibuReq.getChecksum() != null && ibuReq.getFileSize() != null) {
                    // check upload file with file already existed
                    if (userFile != null
                            && ibuReq.getChecksum().equals(orgChecksum)
                            && orgFileSize == ibuReq.getFileSize()) {
                        // Same checksum and size as the file being replaced means the content is
                        // unchanged. No transaction is opened, orgChecksum is cleared so the
                        // response carries none, and only the attribute is refreshed further down.
                        fileId = userFile.getFileid();
                        orgChecksum = null;
                    }

                    // check with checksum table
                    else {
                        try {
                            Integer storageType = null;
                            // The checksum table is queried per storage type: for group-aware
                            // uploads the type of the parent folder's owner, otherwise the
                            // package's type, or null when there is no package info.
                            if (ibuReq.isGroupAware()) {
                                long ownerAccount = getFolderOwnerAccount(uuid, ibuReq.getParentFolderId(), conn);
                                storageType = WebAccountInfoManager.getInstance()
                                        .getStorageTypeByAccount(ownerAccount, conn);
                            } else {
                                UserServiceQuota packageInfo = (UserServiceQuota) req
                                    .getAttribute("webrelay.PackageInfo");
                                storageType = (packageInfo != null ? packageInfo.getStorageType() : null);
                            }
                            if (ChecksumTableDAO.isChecksumExisted(
                                    ibuReq.getFileSize(),
                                    ibuReq.getChecksum(), storageType, conn)) {
                                ct = ChecksumTableDAO.findChecksum(
                                        ibuReq.getFileSize(),
                                        ibuReq.getChecksum(), storageType, conn);
                                // A hit is kept only if its stored copies check out. Each location
                                // is probed through the storage facade. Unless single-location
                                // upload is supported, a probe error other than an IO error drops
                                // the hit and is rethrown to the catch below. An IO error leaves
                                // that location false, and any location not found then drops the
                                // hit. With single-location support on, the hit is kept even when
                                // probes fail.
                                if (ct != null) {
                                    log.info(uuid + "Found checksum, ID:" + ct.getCSID());
                                    boolean[] isExisted = {false, false};
                                    try {
                                        isExisted[0] = facade.getFileInfo(AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ct.getLocation1())).getExists();
                                    } catch (RestAPIException e) {
                                        String errMsg = StringUtils.strcat("AmberOSFacade.getFileInfo(...) failed!"
                                            , " CSID=", String.valueOf(ct.getCSID()), "");

                                        csidLog.error(StringUtils.strcat(uuid, ", ", errMsg), e);
                                        if (!FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD
                                            && e.getReturnCode() != ReturnCode.APIEXP_IO_ERR) {
                                            ct = null;
                                            throw e;
                                        }
                                    }
                                    try {
                                        isExisted[1] = facade.getFileInfo(AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ct.getLocation2())).getExists();
                                    } catch (RestAPIException e) {
                                        String errMsg = StringUtils.strcat("AmberOSFacade.getFileInfo(...) failed!"
                                            , " CSID=", String.valueOf(ct.getCSID()), "");

                                        csidLog.error(StringUtils.strcat(uuid, ", ", errMsg), e);
                                        if (!FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD
                                            && e.getReturnCode() != ReturnCode.APIEXP_IO_ERR) {
                                            ct = null;
                                            throw e;
                                        }
                                    }
                                    if (!FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD && (!isExisted[0] || !isExisted[1])) {
                                        log.error(uuid
                                            + "Found checksum's locations are lost!");
                                        ct = null;
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            // Lookup and probe errors are only logged; ct is null at this point,
                            // so the request falls back to a full upload instead of failing.
                            log.error("Checking checksum table error.", e);
                        } catch (RestAPIException e) {
                            log.error("get file info error.", e);
                        }
                    }
                }

                if (fileId == null) {
                    // A confirmed hit links the file to the stored bytes. The file row is written
                    // now, and the response carries the file id with no transaction id, so no data
                    // has to be sent.
                    if (ct != null) {
                        // checksum existed, only inc reference count

                        //取得user上傳的IP
                        Map<String, Cookie> cookies = HttpUtil.toCookieMap(req.getHeader("Cookie"));
                        Map<String, List<String>> params = HttpUtil.parseQueryString(req.getHeader("X-Omni-Parameter"));
                        Map<String, List<String>> queryList = HttpUtil.parseQueryString(req.getQueryString());

                        // The client address is looked up as X-Forwarded-For across the cookies,
                        // the X-Omni-Parameter header and the query string, falling back to the
                        // socket peer; the session id uses sid, then dis.
                        String remoteIP = AccessLogFilter.getValue("X-Forwarded-For", cookies, params, queryList);
                        String SID = AccessLogFilter.getValue("sid", cookies, params, queryList);
                        if ((remoteIP == null) || (remoteIP.trim().length() == 0))
                            remoteIP = req.getRemoteAddr();

                        if ((SID == null) || (SID.trim().length() == 0))
                            SID = AccessLogFilter.getValue("dis", cookies, params, queryList);
                        log.info(uuid + "SID:" + SID + ", RemoveIP:" + remoteIP);

                        // A new file gets a fresh row; a new version reuses the existing row, so
                        // columns not set below keep their stored values.
                        if (userFile == null) {
                            userFile = new UserFileTable();
                            userFile.setAccount(aInfo.getAccount());
                        }
                        // 保留舊有的checksum id
                        Long CSID = userFile.getCSID();
                        userFile.setAttribute(ibuReq.getAttribute());
                        userFile.setLocation1(ct.getLocation1());
                        userFile.setLocation2(ct.getLocation2());
                        userFile.setIsinfected(ct.isInfected() ? 1 : 0);
                        userFile.setUploadIP(remoteIP);
                        userFile.setVirusPatternFileVersion(SystemVariablesDAO
                                .getInstance().getValue("virus_pattern_file_version"));
                        userFile.setChecksum(ibuReq.getChecksum());
                        userFile.setFilesize(ct.getFileSize());
                        // Size and chunk count are taken from the checksum entry, which describes
                        // the bytes the row now points to.
                        userFile.setTotalTrunk(FileUpload.getTotalTrunk(ct.getFileSize()));
                        userFile.setLastChangeTime(getLastWriteTime(userFile.getAttribute()));
                        userFile.setCSID(ct.getCSID());
                        msg.delete(0, msg.length());

                        try {
                            // Everything from the tree-size record to the counter increment is one
                            // transaction. Any exception rolls all of it back and ends as code
                            // 999, and the finally restores auto-commit before the connection is
                            // closed.
                            conn.setAutoCommit(false);
                            UpdateTreeSizeAndQuotaModel treesize = new UpdateTreeSizeAndQuotaModel();
                            treesize.setAccount(userFile.getAccount());
                            // For a new version the tree-size record names the folder that
                            // currently holds the file, read from its row; for a new file it names
                            // the requested parent.
                            if (ibuReq.getFileId() != null) {
                                UserFileModel usm = UserFileModelDAO.getInstance().findById(conn, ibuReq.getFileId());
                                treesize.setFolderid(usm.getParent());
                            } else {
                                treesize.setFolderid(ibuReq.getParentFolderId());
                            }
                            // Because it is inserted inside the transaction, the tree-size record
                            // persists only if the file row and the counter change also commit.
                            BaseUpdateTreeSizeAndQuotaModelDAO.getInstance().insert(conn, treesize);
                            // 取得rootfolderid
                            Long root = null;

                            //for get RootFolderId
                            if (userFile.getRootFolderId() == null) {
                                // RootFolderId is filled only when the row has none; when
                                // rootFolder is also null the row keeps a null root.
                                if (rootFolder == null) {
                                    userFile.setRootFolderId(root);
                                } else {
                                    userFile.setRootFolderId(rootFolder);
                                }
                            }

                            // Sync-check time, machine name and file info are pulled out of the
                            // attribute string so they are stored as separate columns.
                            AttributeExtractFields attr = AttributeAnalyze.parseAttribute(ibuReq.getAttribute());
                            userFile.setTimeForSyncCheck(attr.getTimeforsynccheck());
                            userFile.setMachineName(attr.getMachinename());
                            userFile.setfInfo(attr.getFinfo());

                            // New version: the current row is saved as a FileDiffTrunkModel
                            // history entry with its size, locations, version and CSID. The row is
                            // then updated to the new content with its version raised by one; for
                            // example, stored version 3 becomes a history entry and the row
                            // becomes version 4. An update that affects no rows aborts with 999
                            // and a rollback.
                            if (ibuReq.getFileId() != null) {
                                userFile.setFileid(ibuReq.getFileId());
                                userFile.setTime(null);
                                userFile.setSID(null);
                                UserFileTable oldfile = UserFileTableDAO.GetUserFileByFileId(userFile.getFileid(), conn);

                                FileDiffTrunkModel oldver = new FileDiffTrunkModel();
                                oldver.makeClean();
                                oldver.setFileid(oldfile.getFileid());
                                oldver.setFileSize(oldfile.getFilesize());
                                oldver.setTrunkFolderPath1(oldfile.getLocation1());
                                oldver.setTrunkFolderPath2(oldfile.getLocation2());
                                oldver.setCreateTime(DateUtils.getCurrentTimestamp());
                                oldver.setVersion(oldfile.getVersion());
                                oldver.setSID((String) req.getAttribute("webrelay.SID"));
                                // 舊版本也保留CSID
                                if (oldfile.getCSID() != null) {
                                    oldver.setCSID(oldfile.getCSID());
                                }
                                oldver.insert(conn);
                                log.debug(uuid + "oldver.insert()");

                                userFile.setVersion(oldfile.getVersion() + 1);
                                log.debug(uuid + "Updating user file information");
                                int iAffected = UserFileTableDAO.updateUserFileEx(userFile, conn, false, true);
                                if (iAffected <= 0) {
                                    msg.delete(0, msg.length());
                                    msg.append("Updated user file information fail!");
                                    log.error(uuid + msg.toString() + "(" + iAffected + ")");
                                    throw new APIException(999, msg.toString());
                                }
                                log.info(uuid + "Updated user file information successful, Affected:" + iAffected);
                            } else {
                                // New file: the row starts at version 1 with status 0, the backup
                                // state of the target folder and the request's names and
                                // encryption flag; insertUserFile returns the generated id.
                                userFile.setParent(ibuReq.getParentFolderId());
                                userFile.setRawfilename(ibuReq.getRawFileName());
                                userFile.setDisplay(ibuReq.getFileDisplay());
                                userFile.setIsencrypted(ibuReq.getEncryptedFlag());
                                userFile.setIsbackup(isBackupFolder ? 1 : 0);
                                userFile.setVersion(1);
                                userFile.setFileextension(null);
                                userFile.setStatus(0);
                                userFile.setSID(SID);
                                // The contributor is the account in the request attribute, which
                                // after a group-aware swap is still the acting user rather than
                                // the owner now held in aInfo.
                                userFile.setContributorAccount(((AccountInfo) req.getAttribute("webrelay.AccountInfo")).getAccount());

                                log.debug(uuid + "Insertint user file information");

                                userFile.setFileid(UserFileTableDAO.insertUserFile(userFile, conn));
                                log.info(uuid
                                        + "Inserted user file information successful, FileId:"
                                        + userFile.getFileid());

                            }
                            // From here fileId is non-null, so the response carries the file id
                            // and, for a new row, the follow-up event is sent.
                            fileId = userFile.getFileid();

                            // 修改checksum記數
                            msg.delete(0, msg.length());
                            msg.append(uuid);
                            try {
                                // Each row linked to a checksum entry raises its reference count
                                // by one; a false result or an SQL error aborts the whole
                                // transaction.
                                if (!ChecksumTableDAO.increaseChecksumCounterByCSID(ct.getCSID(), conn)) {
                                    msg.append("Increased Checksum Counter Fail!");
                                    log.error(msg.toString());
                                    throw new APIException(999, msg.toString());
                                }
                            } catch (SQLException sqe) {
                                msg.append("Increasing Checksum Counter Error:")
                                        .append(sqe.getMessage());
                                log.error(msg.toString(), sqe);
                                throw sqe;
                            }
                            msg.delete(0, msg.length());

                            // 更新Recyled Logical location
                            if (CSID == null && orgLocation != null) {
                                // CSID was read before being overwritten, so old locations are
                                // marked recycled only when the replaced row had no checksum-table
                                // link and its locations are known. Failures here are only logged
                                // and do not roll back the transaction.
                                msg.append(uuid);
                                msg.append("Update Recyle Location (")
                                        .append(orgLocation.getLocation1())
                                        .append(", ")
                                        .append(orgLocation.getLocation2())
                                        .append(") ");
                                try {
                                    if (!UserFileTableDAO.UpdateRecyledLocation(orgLocation, conn)) {
                                        msg.append("Fail!");
                                        log.error(msg.toString());
                                    } else {
                                        msg.append("Successful!");
                                        log.info(msg.toString());
                                    }
                                } catch (SQLException se) {
                                    msg.append("Error:").append(se.getMessage());
                                    log.error(msg.toString(), se);
                                }
                            }

                            // The commit makes the row, the history entry, the tree-size record
                            // and the counter change visible together.
                            conn.commit();
                        } catch (SQLException se) {
                            if (conn != null) {
                                try {
                                    conn.rollback();
                                } catch (SQLException e) {
                                    msg.delete(0, msg.length());
                                    msg.append("DB rollback error:" + e.getMessage());
                                    log.error(uuid + msg.toString());
                                }
                            }
                            msg.delete(0, msg.length());
                            msg.append("Inserting/updating user file information error:").append(se.getMessage());
                            log.error(uuid + msg.toString());
                            throw new APIException(999, msg.toString());
                        } catch (Exception e) {
                            // This catch also receives APIExceptions thrown inside the
                            // transaction, so those are rolled back and reported as 999 carrying
                            // their message.
                            if (conn != null) {
                                try {
                                    conn.rollback();
                                } catch (SQLException se) {
                                    msg.delete(0, msg.length());
                                    msg.append("DB rollback error:" + se.getMessage());
                                    log.error(uuid + msg.toString());
                                }
                            }
                            msg.delete(0, msg.length());
                            msg.append("Inserting/updating user file information error:").append(e.getMessage());
                            log.error(uuid + msg.toString());
                            throw new APIException(999, msg.toString());
                        } finally {
                            if (conn != null) {
                                try {
                                    conn.setAutoCommit(true);
                                } catch (SQLException e) {
                                    msg.delete(0, msg.length());
                                    msg.append("Close db transaction error:").append(e.getMessage());
                                    log.error(uuid + msg.toString());
                                }
                            }
                        }
                    } else {
                        // checkum not existed, insert new transaction
                        // information
                        ibuReq.setTransactionId(GenerateMessageId.Generate());
                        // No usable checksum entry: a newly generated transaction id is stored
                        // with the file's metadata, and the client uploads the bytes under that
                        // id.
                        upload = new UploadTransaction();
                        // For group-aware uploads the acting account is recorded as uploader only
                        // when it differs from the parent folder's owner.
                        if (ibuReq.isGroupAware()) {
                            long ownerAccount = getFolderOwnerAccount(uuid, ibuReq.getParentFolderId(), conn);
                            if (aInfo.getAccount() != ownerAccount) {
                                upload.setUploaderAccount(aInfo.getAccount());
                            }
                        }

                        upload.setTransactionId(ibuReq.getTransactionId());
                        upload.setFileDisplay(ibuReq.getFileDisplay());
                        upload.setParent(ibuReq.getParentFolderId());
                        upload.setChecksum(ibuReq.getChecksum());
                        upload.setIsEncrypted(ibuReq.getEncryptedFlag());
                        upload.setIsBackup(ibuReq.getBackupFlag());
                        upload.setFileSize(ibuReq.getFileSize());
                        // A FileId, whether given or found in auto-version mode, is kept on the
                        // transaction and checked again when the transaction is resumed.
                        if (ibuReq.getFileId() != null) {
                            upload.setFileId(ibuReq.getFileId());
                        }

                        if (ibuReq.getAttribute() != null
                                && ibuReq.getAttribute().length() > 0) {
                            upload.setAttribute(ibuReq.getAttribute());
                        }
                        if (ibuReq.getSyncFolderId() != null) {
                            upload.setSyncFolderId(ibuReq.getSyncFolderId());
                        }

                        try {
                            int iAffected = UploadTransactionDAO
                                    .InsertUploadTransaction(upload, conn);
                            // A non-positive affected count is treated like an error and ends with
                            // code 999.
                            if (iAffected <= 0) {
                                msg.delete(0, msg.length());
                                msg.append("Inserted upload transaction fail!");
                                log.error(uuid + msg.toString() + "(" + iAffected + ")");
                                throw new APIException(999, msg.toString());
                            }
                            msg.delete(0, msg.length());
                            msg.append("Inserted upload transaction successful: Affected")
                                    .append(iAffected)
                                    .append(", TransactioinId=")
                                    .append(ibuReq.getTransactionId());
                            log.info(uuid + msg.toString());
                        } catch (SQLException e) {
                            msg.delete(0, msg.length());
                            msg.append("Insert upload transaction error:")
                                    .append(e.getMessage());
                            log.error(uuid + msg.toString());
                            throw new APIException(999, msg.toString(), e);
                        }
                    }
                } else if (userFile != null) {
                    // update file attribute
                    try {
                        // Reached only after the identical-content shortcut: the stored row keeps
                        // its bytes, and only its attribute, last write time and extracted fields
                        // are refreshed.
                        AttributeExtractFields attr = AttributeAnalyze.parseAttribute(ibuReq.getAttribute());

                        UserFileTableDAO.updateAttributeFromUserFile(conn,
                            ibuReq.getAttribute(), userFile.getAccount(),
                            fileId, getLastWriteTime(ibuReq.getAttribute()),
                            attr.getTimeforsynccheck(),
                            attr.getMachinename(), attr.getFinfo());
                    } catch (SQLException e) {
                        log.warn(uuid + "error on update file attribute", e);
                        throw new APIException(999, "error on update file attribute", e);
                    }
                }
            } else {
                // fetch previous upload transaction info
                msg.delete(0, msg.length());
                // Resume: the stored transaction must exist (251), carry the same checksum (250)
                // and, if it recorded a FileId, the same one (252).
                try {
                    log.debug(uuid + "Fetching upload transaction info by TransactionId ("
                                    + ibuReq.getTransactionId() + ")");
                    upload = UploadTransactionDAO
                                .FetchUploadTransaction(ibuReq.getTransactionId(), conn);
                } catch (SQLException e) {
                    msg.append("Fetching transaction data error:")
                            .append(e.getMessage());
                    log.error(uuid + msg.toString());
                    throw new APIException(999, msg.toString(), e);
                }
                if (upload == null) {
                    msg.delete(0, msg.length());
                    msg.append("Upload transaction (")
                            .append(ibuReq.getTransactionId())
                            .append(") record not found");
                    log.error(uuid + msg.toString());
                    throw new APIException(251, msg.toString());
                }
                log.info(uuid + "Fetched upload transaction info by TransactionId ("
                                + ibuReq.getTransactionId() + ") successful");

                log.debug(uuid + "Comparing input checksum with upload transaction record");
                if (!upload.getChecksum().equals(ibuReq.getChecksum())) {
                    msg.delete(0, msg.length());
                    msg.append("Uploading file's checksum is not same with previous!");
                    log.error(uuid + msg.toString());
                    throw new APIException(250, msg.toString());
                }

                log.debug(uuid + "Comparing input FileId with upload transaction record");
                if ((upload.getFileId() != null
                        && !upload.getFileId().equals(ibuReq.getFileId()))) {
                    msg.delete(0, msg.length());
                    msg.append("Input fileId is different with previous!");
                    log.error(uuid + msg.toString());
                    throw new APIException(252, msg.toString());
                }
                // check previous uploaded file size
                if (upload.getLocation() == null) {
                    msg.delete(0, msg.length());
                    msg.append("Location is empty!");
                    log.debug(uuid + msg.toString());
                } else {
                    // When the transaction has no location yet, offset stays 0. Otherwise the path
                    // check must find the stored partial data, and the offset it reports becomes
                    // the resume point.
                    boolean gotFile = false;
                    BeforeResumeBinaryUploadPathCheck check = null;
                    try {
                        check = new BeforeResumeBinaryUploadPathCheck(
                                upload, facade);
                        // A successful check supplies the byte offset returned to the client; a
                        // false result falls through to code 220.
                        if (check.check()) {
                            offset = check.getOffset();
                            gotFile = true;
                        }
                    } catch (RestAPIException se) {
                        // A storage error during the check is logged and handled like a failed
                        // check, ending with code 220 and the checker's message.
                        msg.delete(0, msg.length());
                        msg.append("Fetching file (").append(check.getMsg())
                                .append(") size error:").append(se.toString());
                        log.error(uuid + msg.toString());
                        gotFile = false;
                    }
                    if (gotFile == false) {
                        msg.delete(0, msg.length());
                        msg.append("Fetching file size fail! ");
                        msg.append(check.getMsg());
                        log.error(uuid + msg.toString());
                        throw new APIException(220, msg.toString());
                    }
                }

                // update upload transaction information
                UploadTransaction trans = new UploadTransaction();
                if (ibuReq.isGroupAware()) {
                    long ownerAccount = getFolderOwnerAccount(uuid, ibuReq.getParentFolderId(), conn);
                    if (aInfo.getAccount() != ownerAccount) {
                        trans.setUploaderAccount(aInfo.getAccount());
                    }
                }
                // Only display name, parent, checksum generation value and attribute are written
                // back; the checksum and FileId were already confirmed equal.
                trans.setTransactionId(upload.getTransactionId());
                trans.setFileDisplay(ibuReq.getFileDisplay());
                trans.setParent(ibuReq.getParentFolderId());
                trans.setChecksumGen(upload.getChecksumGen());
                if (ibuReq.getAttribute() != null
                        && ibuReq.getAttribute().length() > 0) {
                    trans.setAttribute(ibuReq.getAttribute());
                }
                try {
                    log.debug(uuid + "Updating upload transaction record by TransactionId ("
                                    + trans.getTransactionId() + ")");
                    int iAffected = UploadTransactionDAO
                            .UpdateUploadTransaction(trans, conn);
                    if (iAffected <= 0) {
                        msg.delete(0, msg.length());
                        msg.append("Update upload transaction fail!");
                        log.error(uuid + msg.toString() + "(" + iAffected + ")");
                        throw new APIException(999, msg.toString());
                    }
                    log.info(uuid + "Update upload transaction successful:" + iAffected);
                } catch (SQLException e) {
                    msg.delete(0, msg.length());
                    msg.append("Update upload transaction error:")
                            .append(e.getMessage());
                    log.error(uuid + msg.toString());
                    throw new APIException(999, msg.toString());
                }
            }

            // One response covers every success. A fresh init returns the new transaction id with
            // offset 0, a resume returns the same id with the stored offset, and a dedup link
            // returns the file id with no transaction id. orgChecksum is set only when a FileId
            // was given and not cleared.
            InitBinaryUploadResponse ibuRsp = new InitBinaryUploadResponse(rsp, 0,
                    ibuReq.getTransactionId(), offset, orgChecksum, fileId);
            sendResponse(ibuRsp, uuid, "Complete!");

            // Follow-up work runs after the response, and only for a brand-new row created by the
            // checksum link: a video conversion job and a FsEntryOperation event keyed by account.
            // The identical-content shortcut does not match here because it needs a FileId in the
            // request.
            if (fileId != null && ibuReq.getFileId() == null && userFile != null) {
                VideoConvertManager.manageConvertJob(userFile.getFileid(),
                    userFile.getRawfilename());

                NewFsEntryEventData data = new NewFsEntryEventData(userFile
                    .getAccount(), userFile.getFileid(), userFile.getParent(),
                    userFile.getRawfilename(), false, userFile.getIsinfected() > 0,
                    uuid);
                EventEnqueuer eqer = null;
                try {
                    // The enqueuer is closed in finally even when enqueueing throws; an
                    // EventSystemException then reaches the outer catch.
                    eqer = EventProxy.getEventManager().createEventEnqueuer();
                    eqer.enqueueEvent(new Event("FsEntryOperation", data,
                        String.valueOf(userFile.getAccount())));
                } finally {
                    if (eqer != null) {
                        eqer.close();
                    }
                }
            }
            } finally {
                try {
                    // Closes the connection opened before this try on every exit, including
                    // rethrown APIExceptions.
                    DBUtils.close(conn);
                } catch (SQLException e) {
                    log.error("Closing db connection error:", e);
                }
            }
        } catch (EventSystemException e) {
            // Event failures are only logged, because the success response has already been sent.
            log.error(uuid + " error on send event", e);
        } catch (APIException ae) {
            // Every validation failure lands here. The exception is stored under key.apiexception
            // on the request, and the response carries its error code with its message set as the
            // log message.
            req.setAttribute("key.apiexception", ae);
            InitBinaryUploadResponse ibuRsp = new InitBinaryUploadResponse(
                    rsp, ae.getErrorCode());
            ibuRsp.setLogMessage(ae.getMessage());
            sendResponse(ibuRsp, uuid, null);
        }
    }

    /**
     * Reads the last write time from the attribute string, falling back to the current time when
     * it is missing or not numeric. For example, a value of 12345 returns 12345, while abc logs
     * the parse error and returns now. The fallback is in seconds since the epoch, and the GMT
     * zone does not change getTimeInMillis.
     */
    private long getLastWriteTime(String attribute) throws APIException {
        String lastWriteTime = FileTools
                .fetchLastWriteTime(attribute);
        if (lastWriteTime != null) {
            try {
                return Long.parseLong(lastWriteTime);
            } catch (NumberFormatException e) {
                log.error("Converting lastWriteTime error for:"
                        + lastWriteTime, e);
            }
        }
        Calendar cal = Calendar.getInstance(TimeZone
                .getTimeZone("GMT"));
        return (cal.getTimeInMillis() / 1000);
    }

    protected void rescueFileUpload(InitBinaryUploadRequest ibuReq,
            HttpServletResponse rsp,
            AmberOSFacade facade)
            throws APIException {

        Connection conn = null;
        StringBuilder msg = new StringBuilder();
        try {
            try {
                conn = ConnectionUtil.getConnection();
            } catch (SQLException e) {
                msg.append("Fetching db connection error:").append(e.getMessage());
                log.error(ibuReq.getUUID() + msg.toString());
                throw new APIException(999, msg.toString(), e);
            }
            UserLostFiles ulf = null;
            try {
                // The lookup is keyed by account and FileId, so a lost file that belongs to
                // another account is reported as not found (219).
                ulf = UserLostFilesDAO
                        .getUserLostFiles(ibuReq.getAInfo().getAccount(),
                                ibuReq.getFileId(), conn);
                if (ulf == null) {
                    msg.append("Can not find user lost file, or user is not the owner");
                    log.error(ibuReq.getUUID() + msg.toString());
                    throw new APIException(219, msg.toString()); // No such file
                }
            } catch (SQLException e) {
                msg.delete(0, msg.length());
                msg.append("Fetch user lost file error:").append(e.getMessage());
                log.error(ibuReq.getUUID() + msg.toString());
                throw new APIException(999, msg.toString(), e);
            }
            // 判斷這個File是不是已經被救援了
            if (ulf.isRecovered() == 1 || ulf.isRecovered() == 3) {
                // Recovered values 1 and 3 both count as finished and get a success response
                // carrying the FileId; 1 is logged as rescued and 3 as changed.
                msg.delete(0, msg.length());
                msg.append("Lost File (Account:").append(ibuReq.getAInfo().getAccount())
                    .append(", FileId:").append(ibuReq.getFileId())
                    .append(") has been ");
                switch (ulf.isRecovered()) {
                case 1:
                    msg.append("rescued");
                    break;
                default:
                    msg.append("changed");
                    break;
                }
                msg.append(" already!");
                log.info(ibuReq.getUUID() + msg.toString());
                InitBinaryUploadResponse ibuRsp = new InitBinaryUploadResponse(rsp, 0);
                ibuRsp.setFileId(ibuReq.getFileId());
                sendResponse(ibuRsp, ibuReq.getUUID(), "Complete!");
                return;
            }
            Boolean[] isLocExisted = { false, false };
            String[] drv = new String[2];
            String[] pairId = new String[2];
            // Each location is split at its first "$\": drv is the prefix up to and including the
            // $, and pairId is the last path segment of that prefix without the $. For example,
            // \\s1\p7$\x\y gives drv \\s1\p7$ and pairId p7.
            int pos1 = ulf.getLocation1().indexOf("$\\");
            int pos2 = ulf.getLocation2().indexOf("$\\");
            drv[0] = ulf.getLocation1().substring(0, pos1 + 1);
            drv[1] = ulf.getLocation2().substring(0, pos2 + 1);
            pos1 = drv[0].lastIndexOf("\\");
            pos2 = drv[1].lastIndexOf("\\");
            pairId[0] = drv[0].substring(pos1 + 1, drv[0].length() - 1);
            pairId[1] = drv[1].substring(pos2 + 1, drv[1].length() - 1);
            // 判斷檔案存不存在
            try {
                // A storage error is swallowed; if the first probe throws, the second is skipped.
                // Flags not yet set stay false, so the file counts as missing and goes on to a
                // transaction. Other exceptions end with 999.
                try {
                    isLocExisted[0] = facade
                        .getFileInfo(AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN,
                                ulf.getLocation1()))
                            .getExists();
                    isLocExisted[1] = facade
                            .getFileInfo(AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN,
                                    ulf.getLocation2()))
                            .getExists();
                } catch (RestAPIException e) {
                }
            } catch (Exception e) {
                msg.delete(0, msg.length());
                msg.append("Check storage healthy or file existed error:")
                        .append(e.getMessage());
                log.error(ibuReq.getUUID() + msg.toString());
                throw new APIException(999, msg.toString(), e);
            }
            // With both copies present, the lost-file status is set to 1 and success is returned
            // with the FileId; a failed status update is only logged.
            if (isLocExisted[0] && isLocExisted[1]) {
                // 檔案已存在，不需再上傳
                msg.delete(0, msg.length());
                msg.append("Lost File (Account:")
                        .append(ibuReq.getAInfo().getAccount())
                        .append(", FileId:").append(ibuReq.getFileId())
                        .append(") has been rescued already!");
                log.info(ibuReq.getUUID() + msg.toString());

                msg.delete(0, msg.length());
                msg.append("Update Lost File (Account:")
                    .append(ibuReq.getAInfo().getAccount())
                    .append(", FileId:")
                    .append(ibuReq.getFileId()).append(") status ");

                try {
                    int iAffected = UserLostFilesDAO
                            .updateUserLostFilesStatus(
                                    ibuReq.getAInfo().getAccount(),
                                    ibuReq.getFileId(), 1, null);
                    msg.append("successful! Affected:").append(iAffected);
                    log.info(ibuReq.getUUID() + msg.toString());
                } catch (SQLException e) {
                    msg.append("error:").append(e.getMessage());
                    log.error(ibuReq.getUUID() + msg.toString());
                }
                InitBinaryUploadResponse ibuRsp = new InitBinaryUploadResponse(
                        rsp, 0);
                ibuRsp.setFileId(ibuReq.getFileId());
                sendResponse(ibuRsp, ibuReq.getUUID(), "Complete!");
                return;
            } else {
                // Rescue restores the original bytes only when the client's checksum is not blank
                // and both checksum and size equal those of the lost file; otherwise the
                // transaction is a normal upload under the same FileId.
                boolean isNeedRescue = true;
                if (ibuReq.getChecksum() == null || ibuReq.getChecksum().trim().length() == 0) {
                    isNeedRescue = false;
                } else if (!ulf.getChecksum().equals(ibuReq.getChecksum())
                        || !ulf.getFileSize().equals(ibuReq.getFileSize())) {
                    // at least one of location is not existed & file checksum is not
                    // matched:
                    // normal upload
                    msg.delete(0, msg.length());
                    msg.append("Upload file checksum or size is not the same with lost file! ")
                        .append("Re-upload file as normal uploading with fileId.");
                    log.info(ibuReq.getUUID() + msg.toString());
                    isNeedRescue = false;
                }
                // 增加一筆上傳紀錄
                UploadTransaction upload = new UploadTransaction();
                // 產生transaction id
                ibuReq.setTransactionId(GenerateMessageId.Generate());
                // need rescue flag
                if (isNeedRescue) {
                    // Only locations that reported missing are listed for restore, and the two
                    // pair ids are joined. For example, with only copy one missing and pair ids p7
                    // and q2, the list holds location1 and the pair id is p7q2.
                    ArrayList<String> location = new ArrayList<String>();
                    if (isLocExisted[0] == false) {
                        location.add(ulf.getLocation1());
                    }
                    if (isLocExisted[1] == false) {
                        location.add(ulf.getLocation2());
                    }

                    upload.setOrgLocation(location);
                    upload.setPairId(pairId[0] + pairId[1]);
                    // trancaction id如果有這個flag，則表示要rescue
                    ibuReq.setTransactionId(ibuReq.getTransactionId() + "@@1");
                } else {
                    // 加上@@0，表示不需要rescue
                    ibuReq.setTransactionId(ibuReq.getTransactionId() + "@@0");
                }

                // The display name falls back to an empty string when the request has none.
                upload.setTransactionId(ibuReq.getTransactionId());
                upload.setFileDisplay(ibuReq.getFileDisplay() != null ? ibuReq
                        .getFileDisplay() : "");
                // Parent, encryption and backup flags come from the lost-file record; the
                // request's parent folder is not used on this path.
                upload.setParent(ulf.getParent());
                upload.setChecksum(ibuReq.getChecksum());
                upload.setIsEncrypted(ulf.isEncrypted() ? 1 : 0);
                upload.setIsBackup(ulf.isBackupFile() ? 1 : 0);
                upload.setFileId(ibuReq.getFileId());
                upload.setAttribute(ibuReq.getAttribute());
                upload.setFileSize(ibuReq.getFileSize());
                try {
                    int iAffected = UploadTransactionDAO
                            .InsertUploadTransaction(upload, conn);
                    if (iAffected <= 0) {
                        msg.delete(0, msg.length());
                        msg.append("Inserted upload transaction fail!");
                        log.error(ibuReq.getUUID() + msg.toString() + "(" + iAffected + ")");
                        throw new APIException(999, msg.toString());
                    }
                    msg.delete(0, msg.length());
                    msg.append("Inserted upload transaction successful: Affected")
                            .append(iAffected)
                            .append(", TransactioinId=")
                            .append(ibuReq.getTransactionId());
                    log.info(ibuReq.getUUID() + msg.toString());
                } catch (SQLException e) {
                    msg.delete(0, msg.length());
                    msg.append("Insert upload transaction error:" + e.getMessage());
                    log.error(ibuReq.getUUID() + msg.toString());
                    throw new APIException(999, msg.toString(), e);
                }
                // The client receives the suffixed transaction id and sends the bytes under it.
                InitBinaryUploadResponse ibuRsp = new InitBinaryUploadResponse(rsp, 0,
                        ibuReq.getTransactionId());
                sendResponse(ibuRsp, ibuReq.getUUID(), "Complete!");
            }
        } finally {
            try {
                DBUtils.close(conn);
            } catch (SQLException e) {
                msg.delete(0, msg.length());
                msg.append("Closing db connection error:").append(e.getMessage());
                log.error(ibuReq.getUUID() + msg.toString());
            }
        }
    }

    /**
     * Sends a prepared response. A write failure is logged and not rethrown, so callers carry on
     * as if it was sent. The message is logged only on success and only when non-null, which lets
     * error responses skip the completion line.
     */
    private void sendResponse(InitBinaryUploadResponse ibuRsp, String uuid,
            String message) {
        try {
            ibuRsp.sendResponse();
            if (message != null)
                log.info(uuid + message);
        } catch (IOException ie) {
            log.error(uuid + "Sending response fail:" + ie.getMessage());
            ie.printStackTrace();
        }
    }

    /**
     * Returns the account that owns the folder. A lookup result of -999 means no such folder and
     * ends with 218; SQL errors become 999.
     */
    private long getFolderOwnerAccount(String uuid, long folderId, Connection conn) throws APIException {
        long NOT_FOUND = -999;
        try {
            long ownerAccount = UserFolderTableDAO.getAccountByFolderId(folderId, conn);
            if (ownerAccount == NOT_FOUND) {
                log.error(uuid + "Destination folder is not existed!");
                throw new APIException(218, "Destination folder is not existed.");
            }
            return ownerAccount;
        } catch (SQLException e) {
            throw new APIException(999, e);
        }
    }
}
