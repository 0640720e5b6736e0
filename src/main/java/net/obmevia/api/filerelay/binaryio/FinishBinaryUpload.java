/*
 * Completes a binary upload named by a transaction id and turns it into a stored file row. It
 * loads the pending upload transaction and, if asked, verifies the received bytes by checksum or
 * by size on storage. It then re-checks group-aware access and quota, validates the destination
 * folder and any file being replaced, and either points the file at an existing checksum entry or
 * renames the temp files to their final paths and virus-scans them. One database transaction then
 * writes the file row, checksum bookkeeping and lost-file status, and deletes the upload
 * transaction. After the reply it logs the action, starts video conversion and enqueues a
 * new-entry event.
 */
package net.obmevia.api.filerelay.binaryio;

import com.brireria.cloud.amos.processor.client.AmberProcessorFacade;
import com.brireria.cloud.pearl.Event;
import com.brireria.cloud.pearl.EventEnqueuer;
import com.brireria.cloud.pearl.EventProxy;
import com.brireria.cloud.pearl.EventSystemException;
import com.brireria.dao.omnistore.Feature;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.brireria.dao.omnistore.SystemFolderManager;
import com.brireria.event.NewFsEntryEventData;
import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.dao.omnistore.model.BasePendingDeleteFolderModelDAO;
import com.zallenor.dao.omnistore.model.BaseUpdateTreeSizeAndQuotaModelDAO;
import com.zallenor.dao.omnistore.model.FileDiffTrunkModel;
import com.zallenor.dao.omnistore.model.UpdateTreeSizeAndQuotaModel;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.DateUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.log.ActionType;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.AccessLogFilter;
import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.RelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.directio.VideoConvertManager;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.filerelay.utils.PrivacyUtils;
import net.obmevia.api.filerelay.utils.SidProgkeyAuthorizer;
import net.obmevia.api.util.AttributeAnalyze;
import net.obmevia.api.util.AttributeExtractFields;
import net.obmevia.dao.omnistore.ChecksumTableDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.UploadTransactionDAO;
import net.obmevia.dao.omnistore.UserActionLogDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.UserLostFilesDAO;
import net.obmevia.dao.omnistore.UserServiceQuotaDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.ChecksumTable;
import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UploadTransaction;
import net.obmevia.dao.omnistore.modal.UserActionLogModel;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserFolderTable;
import net.obmevia.dao.omnistore.modal.UserLostFiles;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.log4j.Logger;

/**
 * Handles every HTTP method through service. The only field is the static logger, so all
 * per-request state lives in local variables of service.
 */
public class FinishBinaryUpload extends HttpServlet {
	// Initial Static Variable
	private static Logger log = Logger.getLogger(FinishBinaryUpload.class);

	/**
	 * Every path ends in a FinishBinaryUploadResponse: success replies carry the file id and
	 * APIException replies carry the error code and message. An EventSystemException can only come
	 * after the success reply has been sent, so it is only logged. The outer finally closes
	 * whichever connection conn holds at that point.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		// Set up thread local logger
		String uuid = "";
		// The prefix keeps its trailing ", " so it can be joined straight onto log text; it stays
		// empty when the request has no UUID attribute.
		if (req.getAttribute("webrelay.UUID") != null) {
			uuid = (String) req.getAttribute("webrelay.UUID") + ", ";
		}

		// Later ThreadLocalLogger calls in this request, such as the account mismatch error and
		// getFileSizeFromAMOS, log through this logger.
		ThreadLocalLogger.getInstance().init(log, uuid);
		log.info(uuid + "Finish binary upload start");


		// Declared outside the try so the outer finally can close it. It holds the read connection
		// until it is closed before the storage work, and is then reassigned to the write
		// connection.
		Connection conn = null;
		boolean isRescue = false;
		try {
			// Both facades are built from the same token taken from the servlet context. facade
			// serves file-info and rename calls on storage, and procFacade serves the virus and
			// privacy scans.
			AmberOSFacade facade = AmberOSFacade.getInstance(
					AmosUtils.getAmosToken(getServletContext()));
			AmberProcessorFacade procFacade = AmberProcessorFacade.getInstance(
					AmosUtils.getAmosToken(getServletContext()));
			// Parse request
			FinishBinaryUploadRequest fbuReq = new FinishBinaryUploadRequest(
					req);
			log.info(uuid + "FinishBinaryUploadRequest:" + fbuReq.toString());
			// Only null is rejected here; an empty id goes on to the lookup and fails there with
			// 251.
			if (fbuReq.getTransactionId() == null) {
				String message = "TransactionId is empty!";
				log.error(uuid + message);
				throw new APIException(3,
						message);
			}

			// ---Special process for Rescue Lost File feature---
			// "word[id]@@v"
			// v: version # (1:Rescue from APP <default>)
			boolean isSameChecksumById = true;
			// The suffix sets both flags. "x@@1" gives isRescue true and isSameChecksumById true.
			// "x@@0" gives isRescue true and isSameChecksumById false. Any other id gives isRescue
			// false, and in that case isSameChecksumById is never read.
			isRescue = fbuReq.getTransactionId().endsWith("@@1");
			if (!isRescue) {
				isRescue = fbuReq.getTransactionId().endsWith("@@0");
				isSameChecksumById = false;
			}

			UploadTransaction upload = null;
			try {
				// This first connection serves only the reads and early deletes that come before
				// the storage calls.
				conn = ConnectionUtil.getConnection();
			} catch (SQLException connError) {
				String message = "(1) Fetching db connection error!";
				log.error(uuid + message);
				throw new APIException(999, message,
						connError);
			}

			try {
				log.debug(uuid
						+ "Fetching upload transaction info by TransactionId ("
						+ fbuReq.getTransactionId() + ")");
				// The lookup uses the full id, suffix included, so the rescue marker must also be
				// stored in the transaction record.
				upload = UploadTransactionDAO.FetchUploadTransaction(
						fbuReq.getTransactionId(), conn);
			} catch (SQLException e) {
				String message = fbuReq.getTransactionId()
						+ " transaction information fetch error!";
				log.error(uuid + message, e);
				throw new APIException(999, message, e);
			}

			if (upload == null) {
				String message = fbuReq.getTransactionId()
						+ " transaction record not found!";
				log.error(uuid + message);
				throw new APIException(
						251, message);
			}
			log.info(uuid
					+ "Fetched upload transaction info by TransactionId ("
					+ fbuReq.getTransactionId() + ") successful!");

			// 支援 "檔案接收檢核" 參數
			if (fbuReq.getEnsureUploadFile()) {
				// The checksum comparison is used when a generated checksum exists and the
				// declared one is non-empty. Otherwise the size check runs if a size was declared.
				// With neither, no check is made.
				if (upload.getChecksumGen() != null && upload.getChecksum() != null
						&& upload.getChecksum().length() > 0) {
					// 使用 checksum 校驗
					if (!upload.getChecksumGen().equals(upload.getChecksum())) {
						String msg = StringUtils.objcat("File checksum error init:",
								upload.getChecksum(),
								" uploaded:" + upload.getChecksumGen());
						log.info(msg);
						throw new APIException(270, msg);
					}
				} else if (upload.getFileSize() != null) {
					// 使用檔案大小校驗
					boolean success = false;
					// Locations are tried in order. A location whose file exists with the declared
					// size passes and stops the loop. One that exists with a different size throws
					// 271 at once, because only RestAPIException is caught here. A location that
					// errors or does not exist moves on to the next.
					for (String loc : upload.getLocation()) {
						long sizeOnStorage;
						try {
							log.debug(StringUtils.objcat("Fetching file size"));
							FileInfoResponse info = facade.getFileInfo(
									AmberOSUtils.smbPath2AmosHttpURL(
											FileRelayAPIConfig.AMOS_URL_PATTERN, loc));
							if (info.getExists()) {
								sizeOnStorage = info.getSize();
								if (upload.getFileSize().longValue() == sizeOnStorage) {
									success = true;
								} else {
									String msg = StringUtils.objcat(
											"File size check error init:",
											upload.getFileSize(),
											" uploaded:" + sizeOnStorage);
									log.info(msg);
									throw new APIException(
											271,
											msg);
								}
							}
						} catch (RestAPIException e) {
							log.info("Fetching file size error.", e);
						}
						if (success) {
							// 其中有一個檢查成功就 bypass
							break;
						}
					}
					// Error 271 is raised when no location matched. An empty location list skips
					// this error, so the check passes with nothing compared.
					if (!success && upload.getLocation().size() != 0) {
						log.warn("try all uploadtx.getLocation() but failed. path:"
								+ upload.getLocation());
						throw new APIException(271,
								"all path check failed");
					}
				}
			}

			// From here on the server-generated checksum is the one used. If none was generated
			// the checksum becomes null, which skips the checksum-table lookup and the checksum
			// insert further down.
			upload.setChecksum(upload.getChecksumGen());

			// When the attribute is missing, the else branch near the end of the method fails with
			// 999.
			AccountInfo aInfo = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
			if (aInfo != null) {
				log.debug(uuid
						+ StringUtils.objcat("Account:", aInfo.getAccount(),
								", UserId:", aInfo.getUserid()));

				// The authenticated account is kept here even if aInfo is later swapped for the
				// owner's. It feeds the contributor account, the uploader-versus-owner quota test
				// and the recorded real uploader.
				long uploaderID = aInfo.getAccount();
				GroupAwareEntryManager.GroupAwareAccessibility acl = null;
				// Group-aware uploads may target another account's folder. When the
				// SID/program-key check is enabled the caller's identity is verified first, then
				// access is checked again with the ACL manager.
				if (fbuReq.isGroupAware()) {
					if (!RelayAPIConfig.SKIPSIDPROGKEYCHECK) {
						// SID/PROG_KEY 確認
						SidProgkeyAuthorizer sidKeyChecker = new SidProgkeyAuthorizer();
						sidKeyChecker.identityVerify(new HttpRequestWrapper(req),
								aInfo.getUserid());
					}

					// Re-verify ACL in the group-aware cases
					if (upload.getFileId() != null)
						acl = WebGroupAwareEntryManager.getInstance()
						.getGroupFileUpdateACL(uploaderID, upload.getFileId());
					else
						acl = WebGroupAwareEntryManager.getInstance()
						.getGroupFolderCreateACL(uploaderID, upload.getParent());
					// The account recorded on the transaction, when there is one, must equal the
					// caller's account; otherwise the call fails with 501.
					if (upload.getUploaderAccount() != null &&
							upload.getUploaderAccount() != uploaderID) {
						String msg = StringUtils.objcat("acitve account ", aInfo.getAccount(),
								" is not equal to origional uploaderAccount ", uploaderID );
						ThreadLocalLogger.getInstance().error(msg);
						throw new APIException(501, msg);
					}

					// Find owner's account info & relevant fields
					AccountInfo owner = WebAccountInfoManager.getInstance()
							.getAccountInfo(acl.getOwnerAccount());
					// If real uploader is not original "owner"
					if (owner.getAccount() != uploaderID) {
						AccountInfo realUploader = WebAccountInfoManager.getInstance()
								.getAccountInfo(uploaderID);
						req.setAttribute("webrelay.message",
								StringUtils.objcat("Real uploader (", realUploader.getUserid(), ")"));
						upload.setUploaderAccount(new Long(uploaderID));

						aInfo = owner;
					}

					// The quota is checked with the size currently on storage, before any rename.
					// getFileSizeFromAMOS fails with 271 if no location holds the file.
					long fileSizeFromAmos = getFileSizeFromAMOS(upload.getLocation(), facade);
					checkFileSizeUnderFolderQuota(upload, fileSizeFromAmos, acl);
				}
				// The feature is read for aInfo's account, which is the owner in the group-aware
				// case. A null result turns the privacy scan off.
				Feature fPrivacyScan = getPrivacyScanFeature(aInfo.getAccount());

				// Index 0 and index 1 match the lost-file record's location1 and location2. An
				// entry that is never set stays false and counts as missing.
				boolean[] isLocExisted = {false, false};
				boolean isSameChecksum = false;
				UserLostFiles ulf = null;
				if (isRescue) {
					try {
						ulf = UserLostFilesDAO.getUserLostFiles(aInfo
								.getAccount(), upload.getFileId(), conn);
					} catch (SQLException e) {
						log.error(uuid + "Fetching user lost file error");
						throw new APIException(999,
								"Fetching user lost file error", e);
					}

					// For a lost-file record with status 3, the transaction is deleted and success
					// is returned with the original file id; the uploaded data is not stored.
					if (ulf.isRecovered() == 3) {
						log.info(uuid + upload.getFileId()
								+ " The file has been changed!");
						closeTransaction(upload.getTransactionId(),
								upload.getLocation(), uuid, conn);

						FinishBinaryUploadResponse fbuRsp = new FinishBinaryUploadResponse(
								rsp, 0, upload.getFileId());
						sendResponse(fbuRsp, uuid, "Complete!");
						return;
					}

					// True only when a checksum was generated and it equals the lost file's
					// recorded checksum.
					isSameChecksum = upload.getChecksumGen() == null ? false
							: ulf.getChecksum().equals(upload.getChecksumGen())
							? true : false;
					// If the first lookup throws, the second one is skipped, so both entries can
					// stay false and the copies are treated as missing.
					try {
						isLocExisted[0] = facade.getFileInfo(
								AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ulf.getLocation1()))
								.getExists();
						isLocExisted[1] = facade.getFileInfo(
								AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ulf.getLocation2()))
								.getExists();
					} catch (RestAPIException e) {
						e.printStackTrace();
					}

					if(isSameChecksum){
						// The same checksum with both copies present means there is nothing to
						// restore. If a copy is missing, the code falls through to the normal
						// store path, which rewrites the content.
						if (isLocExisted[0] && isLocExisted[1]) {
							log.info(uuid + ulf.getFileId()
									+ " The lost file has been rescued already!");
							try {
								// Autocommit is switched off so the status update and the
								// transaction delete commit together or roll back together.
								conn.setAutoCommit(false);
								if (ulf.isRecovered() != 1)
									UserLostFilesDAO.updateUserLostFilesStatus(
											aInfo.getAccount(),
											upload.getFileId(), 1, null, conn);

								closeTransaction(upload.getTransactionId(),
										upload.getLocation(), uuid, conn);

								conn.commit();
								conn.setAutoCommit(true);
							} catch (SQLException e) {
								DBUtils.rollbackQuietly(conn);
								String message = "Update user lost file's status error";
								log.error(uuid + message);
								throw new APIException(999,
										message, e);
							} catch (APIException e) {
								DBUtils.rollbackQuietly(conn);
								throw e;
							}
							FinishBinaryUploadResponse fbuRsp = new FinishBinaryUploadResponse(
									rsp, 0, upload.getFileId());
							sendResponse(fbuRsp, uuid, "Complete!");
							return;
						}
					} else if (upload.getOrgLocation().get(0).equals(ulf.getLocation1()) ||
							upload.getOrgLocation().get(0).equals(ulf.getLocation2())){
						//update tmp location
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						String timeString = sdf.format(Calendar.getInstance().getTime());
						ArrayList<String> orgLoc = upload.getOrgLocation();
						ArrayList<String> tmpLoc = new ArrayList<String>();
						for(int i = 0; i < orgLoc.size(); i++){
							StringBuilder loc = new StringBuilder(orgLoc.get(i));
							loc.append("_").append(timeString);
							tmpLoc.add(i, loc.toString());
						}
						upload.setOrgLocation(tmpLoc);
					}
				}

				// Up to two tries. A success breaks out of the loop. On the first failure of a
				// rescue, the pair id is reversed (for example "12" becomes "21") and checked
				// again. Any other failure, including the second rescue failure, raises 220.
				for (int pairTry = 0; pairTry < 2; pairTry++) {
					// Check storage pair's existence and availability
					try {
						log.debug(uuid + "Checking storage pair's healthy");
						MetadataAPI.isAvailable(FileRelayAPIConfig.HOST_METADATA_SERVERS,
												upload.getPairId());
						log.info(uuid + "Checking storage pair's healthy successful");
						break;
					} catch (APIException e) {
						if (isRescue && pairTry == 0) {
							log.error(uuid + e.getMessage());
							String reversedPairId = new StringBuilder(upload.getPairId())
									.reverse().toString();
							upload.setPairId(reversedPairId);
							continue;
						}
						log.error(uuid + e.getMessage(), e);
						throw new APIException(220,
								e.getMessage() + " upload:" + upload, e);
					}
				}

				// The system folder in uploader's account is excluded.
				Long rootFolder = null;
				// Parent -3 is treated as the backup folder and becomes the root. A pseudo folder
				// is its own root. A real folder gets its root from the folder record below.
				boolean isBackupFolder = (upload.getParent().longValue() == -3L);
				if (isBackupFolder) {
					rootFolder = Long
							.valueOf(-3L);
				} else if (FileUpload.IsPseudoFolder(upload.getParent()))
					rootFolder = upload.getParent();

				// The folder checks apply only to ordinary uploads into real folders; rescue
				// uploads and backup or pseudo parents skip them.
				if (!isRescue && !isBackupFolder
						&& !FileUpload.IsPseudoFolder(upload.getParent())) {
					try {
						log.debug(uuid
								+ "Checking destination folder's existence");
						UserFolderTable folder = null;
						// In the group-aware case the folder is read from the owner's account, and
						// only when the ACL grants access; otherwise folder stays null and the
						// request fails with 218.
						if (fbuReq.isGroupAware()) {
							if (acl != null && acl.isAccessable()) {
								folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(
										acl.getOwnerAccount(),
										upload.getParent());
							}
						} else {
							folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(
									aInfo.getAccount(), upload.getParent(),
									conn);
						}

						// The transaction is deleted on the autocommit read connection, so the
						// delete stays in place even though 218 is thrown right after it.
						if (folder == null) {
							log.info(uuid
									+ "Destination folder is not existed!");
							// Delete upload transaction record
							log.debug(uuid
									+ "Removing upload transaction record");
							int iAffected = UploadTransactionDAO
									.DeleteUploadTransaction(
											upload.getTransactionId(), conn);
							if (iAffected > 0)
								log.info(uuid
										+ "Removed upload transaction successful:"
										+ iAffected);
							else
								log.error(uuid
										+ "Removing upload transaction fail:"
										+ iAffected);
							throw new APIException(
									218,
									"Destination folder is not existed!");
						}

						// Check folder's deletion status
						if (BasePendingDeleteFolderModelDAO.getInstance()
								.findByAccountAndFolderId(conn,
										aInfo.getAccount(), upload.getParent()) != null) {
							log.error(uuid
									+ "Destination folder is pending delete!");
							// Delete upload transaction record
							log.debug(uuid
									+ "Removing upload transaction record");
							int iAffected = UploadTransactionDAO
									.DeleteUploadTransaction(
											upload.getTransactionId(), conn);
							if (iAffected > 0)
								log.info(uuid
										+ "Removed upload transaction successful:"
										+ iAffected);
							else
								log.error(uuid
										+ "Removing upload transaction fail:"
										+ iAffected);
							throw new APIException(
									218,
									"Destination folder is pending delete.");
						}

						// verify folder is not in MyRecycleBin & MyWastebin
						rootFolder = folder.getRootFolderId();
						if (rootFolder != null) {
							long account = folder.getAccount();
							String MY_RECYCLEBIN = "MyRecycleBin";
							String MY_WASTEBIN = "MyWastebin";
							UserFolderTable myRecycleBin = SystemFolderManager
									.getInstance().getPersonalSystemFolder(
											account, MY_RECYCLEBIN);
							UserFolderTable myWastebin = SystemFolderManager
									.getInstance().getPersonalSystemFolder(
											account, MY_WASTEBIN);
							if (myRecycleBin != null && myRecycleBin
									.getParent().equals(rootFolder.toString())) {
								throw new APIException(
										218,
										"Cann't upload file to MyRecycleBin");
							} else if (myWastebin != null && myWastebin
									.getParent().equals(rootFolder.toString())) {
								throw new APIException(
										218,
										"Cann't upload file to MyWastebin");
							}
						}

						// The stored folder flag replaces the earlier value. It decides whether a
						// replacement is refused with 240.
						isBackupFolder = (folder.getIsbakfolder() == 1);
						log.info(uuid
								+ "Checked destination folder's existence OK, IsBackupFolder:"
								+ folder.getIsbakfolder());
					} catch (SQLException e) {
						String message = "Checked destination folder's existence error";
						log.error(uuid + message);
						throw new APIException(999, message,
								e);
					}
				}

				UserFileTable userFile = null;
				Long CSID = null;
				// Only positive file ids mean a replacement. Null or values of 0 or below create a
				// new file.
				if (upload.getFileId() != null && upload.getFileId() > 0) {
					try {
						log.debug(uuid
								+ "Fetching original file info by FileId ("
								+ upload.getFileId() + ")");
						userFile = UserFileTableDAO.getUserFileByIdAndAccount(
								aInfo.getAccount(), upload.getFileId(), conn);
						// A reused file id must live in the parent folder named by the
						// transaction; otherwise the request fails with 218.
						if (userFile != null && userFile.getParent() != upload.getParent())
							throw new APIException(218, "reuse fileid's parentid folder != request parent folderid");
					} catch (SQLException e) {
						String message = upload.getFileId()
								+ " Fetching file information by FileId error";
						log.error(uuid + message, e);
						throw new APIException(999, message,
								e);
					}

					// A missing file, or one marked deleted or originally deleted, fails with 219
					// and gives its own message.
					if (userFile == null
							|| userFile.getIsdeleted() == 1
							|| userFile.getIsorigdeleted() == 1) {
						int errCode = 219;
						if (userFile == null) {
							String message = upload.getFileId()
									+ " FileId is not existed!";
							log.error(uuid + message);
							throw new APIException(errCode, message);
						} else if (userFile.getIsdeleted() == 1
								|| userFile.getIsorigdeleted() == 1) {
							String message = upload.getFileId()
									+ " FileId has been deleted!";
							log.error(uuid + message);
							throw new APIException(errCode, message);
						}

						if (isBackupFolder) {
							errCode = 240;
							String message = upload.getFileId()
									+ " is existed! Full backup couldn't replace an existed file!";
							log.error(uuid + message);
							throw new APIException(errCode, message);
						}
						// Delete upload transaction record
						log.debug(uuid + "Removing upload transaction record");
						try {
							int iAffected = UploadTransactionDAO
									.DeleteUploadTransaction(
											upload.getTransactionId(), conn);
							if (iAffected > 0)
								throw new APIException(
										errCode,
										"Removed upload transaction successful:"
												+ iAffected);
							else
								throw new APIException(errCode,
										"Removing upload transaction fail:"
												+ iAffected);
						} catch (SQLException e) {
							log.error(uuid
									+ "Removing upload transaction error", e);
						}
					}
					log.info(uuid + "Fetched original file info by FileId ("
							+ upload.getFileId() + ") successful");

					// For ordinary uploads, when the stored file has a non-blank checksum, the
					// client must send that same value as the original checksum. On a mismatch the
					// transaction is deleted and 250 is raised. A blank stored checksum skips the
					// comparison.
					if (!isRescue) {
						if (userFile.getChecksum()!=null && userFile.getChecksum().trim().length()>0 && !userFile.getChecksum().equals(
								fbuReq.getOriginalChecksum())) {
							log.error(uuid + "Original checksum is not match!");
							// Delete upload transaction record
							log.debug(uuid
									+ "Removing upload transaction record");
							try {
								int iAffected = UploadTransactionDAO
										.DeleteUploadTransaction(
												upload.getTransactionId(), conn);
								if (iAffected > 0)
									log.info(uuid
											+ "Removed upload transaction successful:"
											+ iAffected);
								else
									log.error(uuid
											+ "Removing upload transaction fail:"
											+ iAffected);
							} catch (SQLException e) {
								String errMsg = "Removing upload transaction error:"
										+ e.getMessage();
								log.error(uuid + errMsg);
							}
							throw new APIException(
									250,
									"Original checksum is not match!");
						} else
							log.info(uuid
									+ "Compared input checksum & original file's checksum, it's equel!");
					}
					// The existing checksum id is kept so it can be compared with any
					// checksum-table hit when deciding whether to create or count a reference.
					CSID = userFile.getCSID();
					if (isRescue)
						upload.setParent(userFile.getParent());
				}

				String fileName = null;
				// The raw name is decoded from the base64 display name. Without a display name,
				// fileName stays null and the duplication check is skipped.
				if (upload.getFileDisplay() != null
						&& upload.getFileDisplay().trim().length() > 0) {
					try {
						log.debug(uuid
								+ "Converting FileDisplay to raw FileName");
						fileName = Base64.decodeFastToString(
								upload.getFileDisplay(), "utf-8");
						log.debug(uuid + "Converting FileDisplay to raw FileName OK");
					} catch (UnsupportedEncodingException encodingError) {
						throw new APIException(
								999,
								"Converting FileDisplay to raw FileName",
								encodingError);
					}

					// Name duplication is checked only for ordinary, unencrypted new files whose
					// parent is not -1, -4, -9 or -11.
					if (!isRescue && upload.getIsEncrypted() != 1
							&& (upload.getFileId() == null || upload.getFileId() <= 0)
							&& upload.getParent() != -1L
							&& upload.getParent() != -4L
							&& upload.getParent() != -9L
							&& upload.getParent() != -11L) {
						try {
							log.debug(uuid
									+ "Checking file name duplication");
							Long[] ret = UserFileTableDAO
									.checkFileNameExisted(
											aInfo.getAccount(),
											upload.getParent(), fileName,
											upload.getFileDisplay(), conn);
							if (ret.length >= 4)
								log.info(uuid
										+ "Checked file name duplication OK "
										+ Arrays.toString(ret));
							else
								log.info(uuid
										+"Checked file name duplication OK");

							// The check is enforced only when ret[0] is 1 and ret[3] is 0. A
							// positive ret[1] means a file with that name exists, and a positive
							// ret[2] means a subfolder does; either gives 214.
							if (ret[0] == 1 && ret[3] == 0) {
								if (ret[1] > 0)
									throw new APIException(214, "File name is already existed!");
								else if (ret[2] > 0)
									throw new APIException(
											214,
											"File name is duplicated with subfolder!");
							}
						} catch (SQLException nameCheckError) {
							/*
					 * System can't tell whether the unique file name is existed
					 * or not. Here return an error to avoid generating
					 * duplicated file name.
					 */
							throw new APIException(
									999,
									"Checking file name is existed error",
									nameCheckError);
						}
					}
				}
				try {
					// The connection is closed here. None is held through the storage and scan
					// calls until a new one is opened for the write transaction.
					DBUtils.close(conn);
				} catch (SQLException closeError) {
					throw new APIException(999,
							"Closing db connection error", closeError);
				}


				// This keeps the transaction's current (temporary) paths; getOrgLocation holds the
				// final target paths used by the rename.
				ArrayList<String> tmpLocation = upload.getLocation();

				/*
		 * Checksum & temp file rename
		 */
				long fileSize = 0;
				Map<String, Cookie> cookies = HttpUtil.toCookieMap(req
						.getHeader("Cookie"));
				Map<String, List<String>> params = HttpUtil.parseQueryString(req
						.getHeader("X-Omni-Parameter"));
				Map<String, List<String>> queryList = HttpUtil.parseQueryString(req
						.getQueryString());

				// The client address is taken from X-Forwarded-For as found by
				// AccessLogFilter.getValue in the cookies, the X-Omni-Parameter header or the
				// query string. It falls back to the socket address when that value is blank.
				String remoteIP = AccessLogFilter.getValue("X-Forwarded-For",
						cookies, params, queryList);

				String SID = (String) req.getAttribute("webrelay.SID");

				if (remoteIP == null || remoteIP.trim().length() == 0)
					remoteIP = req.getRemoteAddr();
				log.info(uuid + "SID:" + SID + ", RemoteIP:" + remoteIP);

				// 要試兩個 location
				String[] chkLocation = {upload.getLocation().get(0), upload.getLocation().get(1)};
				for (int i = 0; i < chkLocation.length; i++) {
					String loc = chkLocation[i];
					try {
						log.debug(uuid + StringUtils
								.objcat("Fetching file size"));
						FileInfoResponse info = facade.getFileInfo(
								AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc));
						if (info.getExists()) {
							fileSize = info.getSize();
							// The size limit is applied only when the file exists, using the size
							// just read.
							ensureUnderFileSizeLimit(req, fileSize);
						}
						log.info(uuid + StringUtils
								.objcat("Fetching file size successful:",
										loc, " size:" + fileSize));
						break;
					} catch (RestAPIException e) {
						if (i == chkLocation.length - 1) {
							 switch (e.getReturnCode()) {
						      case AMBERS_FLNOTF:
						    	  throw new APIException(330, "Storage System: path file not found", e);
						      case AMBERS_NOFILE:
						    	  throw new APIException(330, "Storage System: path is not a file", e);
						      case AMBERS_NOPERM:
						    	  throw new APIException(330, "Storage System: no enought permission", e);
						      default:
						    	  throw new APIException(999, "Fetching file size error.", e);
						      }
						}
					}
				}

				// When the caller is not the owner, the owner's folder quota is checked again with
				// the verified size. The last ancestor is used as the root, or the parent when
				// there are no ancestors.
				if (fbuReq.isGroupAware()) {
					// To check group-aware folder quota
					long owner = acl.getOwnerAccount();
					if (uploaderID != owner) {
						long groupAwareRoot = upload.getParent();
						List<Long> ancestors = acl.getAncestors();
						if (!ancestors.isEmpty())
							groupAwareRoot = ancestors.get(ancestors.size() - 1);

						WebGroupAwareEntryManager.getInstance()
								.checkGroupAwareFolderQuota(groupAwareRoot, new Long(fileSize));
					}
				}

				// checksum check, 如果有一個路徑不 existed, 那就當做沒有 checksum 並且把 checksum_table 改成 99
				ScanResult privacyScanResult = null;
				ChecksumTable ct = null;
				Long foundCSID = null;
				boolean isChecksumLocExisted = true;

				StorageLocationModal checksumLocations = null;
				// Deduplication is attempted only for non-empty files with a non-blank checksum.
				// The key is the size, the trimmed checksum and the storage type. The storage type
				// comes from the owner's account in the group-aware case, and otherwise from the
				// request's package info, or null when that is absent.
				if (fileSize > 0 && upload.getChecksum()!=null && upload.getChecksum().trim().length() > 0) {
					try {
						Integer storageType = null;
						if (fbuReq.isGroupAware()) {
							long ownerAccount = acl.getOwnerAccount();
							storageType = WebAccountInfoManager.getInstance().getStorageTypeByAccount(ownerAccount);
						} else {
							UserServiceQuota packageInfo = (UserServiceQuota) req
									.getAttribute("webrelay.PackageInfo");
							storageType = packageInfo == null ? null : packageInfo.getStorageType();
						}
						if (ChecksumTableDAO.isChecksumExisted(fileSize, upload.getChecksum().trim(), storageType)) {
							ct = ChecksumTableDAO.findChecksum(fileSize, upload.getChecksum().trim(), storageType);
							log.info(uuid + "Found checksum, ID:" + ct.getCSID());
							checksumLocations = new StorageLocationModal(new String[] {ct.getLocation1(),
									ct.getLocation2()}, false);
						}
						if(ct==null) {
							log.info(uuid + "Checksum not found!");
						} else { // if checksum exist
							foundCSID = ct.getCSID();

							boolean[] isExisted = {false, false};
							try {
								isExisted[0] = facade.getFileInfo(
										AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ct.getLocation1()))
										.getExists();
							} catch (RestAPIException e) {
							}
							try {
								isExisted[1] = facade.getFileInfo(
										AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, ct.getLocation2()))
										.getExists();
							} catch (RestAPIException e) {
							}
							// In single-storage mode an entry is kept if either copy exists;
							// otherwise both copies must exist. For example, existence {true,
							// false} keeps the entry in single-storage mode and drops it in
							// two-copy mode. A dropped entry leaves foundCSID set and
							// isChecksumLocExisted false, which later marks it with status "99".
							if (FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD) {
								if (!isExisted[0] && !isExisted[1]) {
									log.error(uuid + "Found checksum's locations are lost!");
									ct = null;
									isChecksumLocExisted = false;
								}
							} else {
								if (!isExisted[0] || !isExisted[1]) {
									log.error(uuid + "Found checksum's locations are lost!");
									ct = null; // for follow operation
									isChecksumLocExisted = false;
								}
							}
						}
					} catch (SQLException e) {
						log.error(uuid + "Checking checksum table error", e);
					}
				}
				// True when an existing entry with reachable copies is reused. In that case the
				// temp files are neither renamed nor virus-scanned, and the file row points at the
				// entry's paths.
				boolean reusedChecksum = (ct!=null); //用來表示 this upload use exist loc
				boolean infected = false;

				if (!reusedChecksum) {
					try {
						// The temp files are moved to the final target paths. Five storage return
						// codes map to 330 with their own messages, and any other error gives 999.
						AmosFileOutputStream.targetFileRename(facade, tmpLocation, upload.getOrgLocation(), uuid);
					} catch (RestAPIException e) {
						switch (e.getReturnCode()) {
					      case AMBERS_FLNOTF:
					    	  throw new APIException(330, "Storage System: path file not found", e);
					      case AMBERS_NOFILE:
					    	  throw new APIException(330, "Storage System: path is not a file", e);
					      case AMBERS_NOPERM:
					    	  throw new APIException(330, "Storage System: no enought permission", e);
					      case AMBERS_DIRDCF:
					    	  throw new APIException(330, "Storage System: directory create failed", e);
					      case AMBERS_FLEXST:
					    	  throw new APIException(330, "Storage System: path file already existed", e);
					      default:
					    	  throw new APIException(999, "Upload error", e);
					      }
					}

					// When the transaction row still holds paths other than the final ones, it is
					// rewritten with the final paths. Up to three attempts are made; on the third,
					// zero affected rows or an SQL error gives 999. The time is cleared for the
					// update call and put back afterwards.
					if (	!upload.getLocation().get(0).equals(
							upload.getOrgLocation().get(0))
							|| !upload.getLocation()
									.get(1)
									.equals(upload.getOrgLocation().get(
											1))) {
						Timestamp uploadTime = upload.getTime();
						upload.setLocation(upload.getOrgLocation());
						upload.setTime(null);

						for (int i=0; i<3; i++) {
							try {
								log.debug(uuid + "Update upload transaction information");
								int iAffected = UploadTransactionDAO
										.UpdateUploadTransaction(upload);
								if (iAffected > 0) {
									break;
								} else if (i == 2) {
									throw new APIException(
											999,
											"Updated upload transaction information fail. iAffected:"
													+ iAffected);
								}
							} catch (SQLException e) {
								if (i == 2) {
									throw new APIException(
											999,
											"Update upload transaction information error",
											e);
								}
							}
						}
						upload.setTime(uploadTime);
					}

					// Only the first final path is scanned. A result that is not clean marks the
					// file infected, and a scan error raises 999.
					if (FileRelayAPIConfig.VIRUS_SCAN_ENABLE) {
						try {
							log.debug(uuid + "Doing virus scan....");
							String amosprocURL = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
									upload.getOrgLocation().get(0));
							infected = procFacade.scanVirus(amosprocURL).isClean() ? false : true;
							log.info(uuid + "Virus scan done.."
									+ (infected ? "Has been infected!"
											: "No virus!"));
						} catch (RestAPIException e) {
							log.error(uuid + " Doing virus scan error:", e);
							throw new APIException(
									999, e);
						}
					}
				}
				// A new file starts from an empty row owned by aInfo's account. A replacement
				// keeps the fetched row and overwrites the fields below.
				if (userFile == null) {
					userFile = new UserFileTable();
					userFile.setAccount(aInfo.getAccount());
				}

				// The transaction's non-blank attribute wins. A rescue otherwise keeps an existing
				// non-empty attribute. In every other case a freshly generated attribute is used.
				if (upload.getAttribute()!=null && upload.getAttribute().trim().length()!=0) {
					userFile.setAttribute(upload.getAttribute());
				} else if (isRescue) {
					// Rescue from App: for avoiding overwritting meaningful
					// attributes by empty string
					if (userFile.getAttribute() == null
							|| userFile.getAttribute().length() == 0)
						userFile.setAttribute(FileTools.makeFileAttribute());
				} else {
					userFile.setAttribute(
							FileTools.makeFileAttribute());
				}
				userFile.setUploadIP(remoteIP);
				userFile.setVirusPatternFileVersion(SystemVariablesDAO.getInstance()
						.getValue("virus_pattern_file_version"));
				userFile.setChecksum(upload.getChecksum());
				userFile.setFilesize(fileSize);
				// The trunk count is derived from the verified size by FileUpload.getTotalTrunk.
				userFile.setTotalTrunk(FileUpload.getTotalTrunk(fileSize));
				userFile.setLastChangeTime(null);

				// Without a reusable entry, the row takes the scan result and the final paths
				// (only when exactly two exist), with no checksum id yet. With one, the row takes
				// the entry's paths, infected flag and id, so it shares the stored copy.
				if (ct == null) {
					userFile.setIsinfected(infected ? 1 : 0);
					if (upload.getOrgLocation().size() == 2) {
						userFile.setLocation1(upload.getOrgLocation().get(0));
						userFile.setLocation2(upload.getOrgLocation().get(1));
					}
					userFile.setCSID(null);
				} else {
					userFile.setIsinfected(ct.isInfected() ? 1 : 0);
					userFile.setLocation1(ct.getLocation1());
					userFile.setLocation2(ct.getLocation2());
					userFile.setCSID(ct.getCSID());
				}

				// The scan runs on location1 only when the account's package enables the feature
				// and scanning is switched on. Any error is logged and leaves the result null,
				// which skips the privacy steps.
				if (fPrivacyScan!=null && FileRelayAPIConfig.PRIVACY_SCAN_ENABLE) {
					try {
						String amosprocURL = AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN,
								userFile.getLocation1());
						privacyScanResult = procFacade.scanPrivacy(amosprocURL);
					} catch (Exception e) {
						log.error("privacy scan error on "+userFile.getLocation1(), e);
					}
				}

				// The last-write time is read from the attribute. Values of 13 or more digits are
				// taken as milliseconds and divided by 1000; for example 1234567890123 becomes
				// 1234567890, while a 10-digit value is kept. A value that cannot be parsed
				// becomes the current time in seconds. With no value at all, the GMT current time
				// sets both the row time and the change time.
				String lastWriteTime = FileTools
						.fetchLastWriteTime(userFile.getAttribute().trim());
				if (lastWriteTime != null) {
					Long lastTime = null;
					try {
						lastTime = Long.parseLong(lastWriteTime);
					} catch (NumberFormatException nfe) {
						log.error(uuid + "Converting LastAccessTime:"
								+ lastWriteTime, nfe);
						lastTime = FileTools.fetchNowInSecond();
					}
					if (lastTime.toString().length() >= 13) {
						lastTime = lastTime / 1000;
					}
					userFile.setLastChangeTime(lastTime);
				} else {
					Calendar cal = Calendar
							.getInstance(TimeZone.getTimeZone("GMT"));
					long now = cal.getTimeInMillis() / 1000;
					userFile.setTime(cal.getTime());
					userFile.setLastChangeTime(now);
				}

				try {
					// This write connection replaces the closed read connection; the outer finally
					// closes it.
					conn = ConnectionUtil.getConnection();
				} catch (SQLException connError) {
					throw new APIException(999,
							"Fetching db connection error", connError);
				}
				try {
					// Every write from here on commits together at the commit below. An
					// SQLException or an APIException rolls all of them back.
					conn.setAutoCommit(false);
					upload.setLocation(upload.getOrgLocation());

					// A row naming the file's account and parent folder is inserted into the
					// tree-size and quota model table in the same transaction.
					UpdateTreeSizeAndQuotaModel treesize = new UpdateTreeSizeAndQuotaModel();
					treesize.setAccount(userFile.getAccount());
					treesize.setFolderid(upload.getParent());
					BaseUpdateTreeSizeAndQuotaModelDAO.getInstance().insert(conn, treesize);

					// The root folder worked out above is filled in only when the row has none
					// yet.
					if (userFile.getRootFolderId() == null && rootFolder != null) {
						userFile.setRootFolderId(rootFolder);
					}
					log.info(uuid + "userFile.getRootFolderId()" + userFile.getRootFolderId());

					if (!reusedChecksum) {
						// checksum not exist
						// 讓既有的檔案 reuse 既存的 checksum, 所以不用插入 checksum, 僅僅讓檔案用該 checksum, 讓 checkum counter++
						// 新上傳的檔案 & lost recovery, 也需要插入 checksum table
						if (fileSize > 0
								&& upload.getChecksum() != null
								&& upload.getChecksum().trim()
										.length() > 0) {
							// A rescue whose file already used the checksum entry just found, with
							// the same two paths as the rewritten copies, keeps that id instead of
							// inserting a duplicate. This happens when the entry was dropped
							// because its copies were missing and the rescue has rewritten them.
							if (isRescue && CSID != null && foundCSID != null && CSID.equals(foundCSID) &&
									checksumLocations != null &&
									checksumLocations.getLocation1().equals(userFile.getLocation1()) &&
									checksumLocations.getLocation2().equals(userFile.getLocation2())) {
								log.info(uuid + "Rescuing lost file reuse checksum, CSID:" + foundCSID);
								userFile.setCSID(foundCSID);
							} else {
								// A new checksum entry copies the row's checksum, size, paths and
								// infected flag, plus the package storage type when available. Its
								// status flag is "10" when a checksum was generated and "00"
								// otherwise. An insert failure is only logged, which leaves the
								// row without a checksum id.
								ct = new ChecksumTable();
								ct.setChecksum(userFile.getChecksum());
								ct.setFileSize(userFile.getFilesize());
								ct.setLocation1(userFile.getLocation1());
								ct.setLocation2(userFile.getLocation2());
								ct.setInfected(userFile.getIsinfected() == 1);
								UserServiceQuota packageInfo = (UserServiceQuota) req
										.getAttribute("webrelay.PackageInfo");
								if (packageInfo != null) {
									ct.setStorageType(packageInfo.getStorageType());
								}
								try {
									ct.setCSID(ChecksumTableDAO.insertChecksum(ct,
											upload.getChecksumGen() == null ? "00" : "10",
											conn));
									log.info(uuid + "Insert checksum successful, CSID:" + ct.getCSID());
									userFile.setCSID(ct.getCSID());
								} catch (SQLException sqe) {
									log.error(uuid + "Insert checksum error", sqe);
								}
							}
						}
					} else if (CSID == null || foundCSID != null
							&& !foundCSID.equals(CSID) && reusedChecksum) {
						// Add checksum counter
						try {
							if (!ChecksumTableDAO.increaseChecksumCounterByCSID(ct.getCSID(), conn)) {
								log.error(uuid
										+ "Increasing checkum counter fail!");
								throw new APIException(999, "Increasing checkum counter fail!");
							}
						} catch (SQLException sqe) {
							log.error(uuid
									+ "Increasing checkum counter error", sqe);
							throw sqe;
						}
					}

					// The privacy flag is 1 when the reported percent is above the feature's
					// Threshold property and 0 otherwise. A parse error is logged and leaves the
					// flag unchanged.
					if (fPrivacyScan!=null && privacyScanResult!=null && !privacyScanResult.isClean()) {
						Properties prop = privacyScanResult.getProperties();
						try {
							float threshold = Float.parseFloat(fPrivacyScan.getProperty("Threshold"));
							float percent = Float.parseFloat(prop.getProperty("percent"));
							userFile.setPrivacyNorms(percent > threshold ? 1 : 0);
						} catch (Exception e) {
							log.warn("error on parse privacyScanResult", e);
						}
					}

					// The sync-check time, machine name and file info are pulled from the final
					// attribute string into their own columns.
					AttributeExtractFields attr = AttributeAnalyze.parseAttribute(userFile.getAttribute());
					userFile.setTimeForSyncCheck(attr.getTimeforsynccheck());
					userFile.setMachineName(attr.getMachinename());
					userFile.setfInfo(attr.getFinfo());
					log.info(StringUtils.strcat(uuid, "Attribute ", userFile.getAttribute(), " Extract "
									, String.valueOf(attr.getTimeforsynccheck()), " "
									, attr.getMachinename(), " ", attr.getFinfo()));

					// For a replacement, the previous row's size, paths, version, SID,
					// contributor, privacy flag and checksum id are first saved as a diff-trunk
					// record. The row is then updated to version old+1 with the caller as
					// contributor. Zero updated rows gives 999, which rolls the transaction back.
					if (upload.getFileId() != null && upload.getFileId() > 0) {
						// Update file information
						userFile.setFileid(upload.getFileId());
						userFile.setTime(null);
						userFile.setSID(null);
						userFile.setContributorAccount(uploaderID);

						UserFileTable oldfile = UserFileTableDAO.GetUserFileByFileId(
								userFile.getFileid(), conn);
						FileDiffTrunkModel oldver = new FileDiffTrunkModel();
						oldver.makeClean();
						oldver.setFileid(oldfile.getFileid());
						oldver.setFileSize(oldfile.getFilesize());
						oldver.setTrunkFolderPath1(oldfile.getLocation1());
						oldver.setTrunkFolderPath2(oldfile.getLocation2());
						oldver.setCreateTime(DateUtils.getCurrentTimestamp());
						oldver.setVersion(oldfile.getVersion());
						oldver.setSID(oldfile.getSID());
						oldver.setContributorAccount(oldfile.getContributorAccount());
						oldver.setPrivacyNorms(oldfile.getPrivacyNorms());
						if (oldfile.getCSID() != null)
							oldver.setCSID(oldfile.getCSID());
						oldver.insert(conn); //for maintain table
						log.debug(uuid + "oldver.insert()");

						userFile.setVersion(oldfile.getVersion() + 1);

						log.debug(uuid + "Updating user file information");
						int iAffected = UserFileTableDAO.updateUserFileEx(userFile, conn, false, true);
						if (iAffected > 0) {
							log.info(uuid
									+ "Updated user file information successful, Affected:"
									+ iAffected);
						} else {
							throw new APIException(
									999,
									"Updated user file information fail! iAffected:"
											+ iAffected);
						}
					} else {
						// Insert file information
						if (!isRescue)
							userFile.setParent(upload.getParent());
						userFile.setRawfilename(fileName);
						userFile.setDisplay(upload.getFileDisplay());
						userFile.setIsencrypted(upload.getIsEncrypted());
						userFile.setIsbackup(upload.getIsBackup());
						userFile.setVersion(1);
						userFile.setFileextension(null);
						userFile.setStatus(0);
						userFile.setSID(SID);
						userFile.setContributorAccount(uploaderID);

						log.debug(uuid + "Insertint user file information");
						userFile.setFileid(UserFileTableDAO.insertUserFile(
								userFile, conn));
						log.info(uuid
								+ "Inserted user file information successful, FileId:"
								+ userFile.getFileid());
					}

					/* Delete upload transaction record */
					log.debug(uuid + "Removing upload transaction record");
					// The transaction row is deleted inside the same database transaction, so a
					// rollback restores it. Zero deleted rows is only logged.
					int iAffected = UploadTransactionDAO
							.DeleteUploadTransaction(upload.getTransactionId(),
									conn);
					if (iAffected > 0)
						log.info(uuid
								+ "Removed upload transaction successful:"
								+ iAffected);
					else
						log.error(uuid
								+ "Removing upload transaction fail:"
								+ iAffected);
					// ---Special process for Rescue Lost File feature: Begin
					if (isRescue) {
						// The rescue status is 1 only for an "@@1" id with a matching checksum;
						// otherwise it is 3. For example, "@@0" with a matching checksum gives
						// status 3 with no message. A message is written only when the checksums
						// differ. A failure is logged and the commit still goes ahead.
						int status = 1;
						String message = null;
						if (!isSameChecksumById || !isSameChecksum) {
							status = 3;
							// Write different Rescue process into DB if exists.
							if (!isSameChecksum)
								message
										= "Upload file's checksum is different with lost file";
						}
						try {
							iAffected = UserLostFilesDAO
									.updateUserLostFilesStatus(aInfo
											.getAccount(), upload.getFileId(),
											status, message, conn);
							String logmsg = StringUtils.objcat(
									"Update lost file (Account:", aInfo
											.getAccount(), ", FileId:",
									upload.getFileId(),
									" successful! Affected:", iAffected);
							log.info(uuid + logmsg);
						} catch (SQLException e) {
							log.error(uuid
									+ "UserLostFilesDAO.updateUserLostFilesStatus error",
									e);
						}
					}
					// ---Special process for Rescue Lost File feature: End

					try {
						// Update checksum status to 99 if the found checksum's
						// locations are lost
						if (foundCSID != null && !isChecksumLocExisted)
							if (!ChecksumTableDAO
									.updateChecksumStatusByCSID(foundCSID,
											"99", conn)) {
								log
										.error(uuid
												+ "Trying to update checksum table status by CSID fail. CSID:"
												+ foundCSID);
							}
					} catch (SQLException e) {
						log.error(uuid
								+ "ChecksumTableDAO.updateChecksumStatusByCSID error",
								e);
					}

					// Privacy data is stored only after the commit, outside the database
					// transaction.
					conn.commit();
					if(privacyScanResult!=null) {
						PrivacyUtils.storePrivacyData(fPrivacyScan, userFile, privacyScanResult);
					}
				} catch (SQLException se) {
					DBUtils.rollbackQuietly(conn);
					throw new APIException(
							999,
							"Inserting/updating user file information error", se);
				} catch (APIException apie){
					DBUtils.rollbackQuietly(conn);
					throw apie;
				} finally {
					// Autocommit is restored before the connection goes back to the outer finally,
					// which closes it.
					if(conn != null){
						try {
							if(!conn.getAutoCommit())
								conn.setAutoCommit(true);
						} catch (SQLException closeError) {
							log.error(uuid + "Close db transaction error", closeError);
						}
					}
				}

				// The success reply is sent before the action log, the video job and the event, so
				// later problems in those steps do not change what the client receives.
				FinishBinaryUploadResponse fbuRsp = new FinishBinaryUploadResponse(
						rsp, 0, userFile.getFileid());
				sendResponse(fbuRsp, uuid, "Complete!");

				// Insert into user action log
				if (FileRelayAPIConfig.SAVEACTIONLOG) {
					// The log entry records the file's account, aInfo's account, the parent, the
					// file id, the upload action type and the request UUID. An insert error is
					// logged as a warning.
					UserActionLogModel actlog =
						new UserActionLogModel(
								userFile.getAccount(),
								aInfo.getAccount(),
								userFile.getParent(),
								userFile.getFileid(),
								false,
								ActionType.TYPE_UPLOAD,
								(String) req.getAttribute("webrelay.UUID"),
								null);

					try {
						UserActionLogDAO.insertUserActionLog(actlog);
					} catch (Exception e) {
						log.warn(StringUtils.objcat(uuid,
								"insertUserActionLog() msg:",
								e.getMessage(), " log:", actlog), e);
					}
				}

				// The conversion job gets the stored file id and the decoded name, which is null
				// when no display name was given.
				VideoConvertManager.manageConvertJob(userFile.getFileid(), fileName);

				// The event carries the file's account, id, parent, raw name and infected flag,
				// and it is keyed by the account id. The enqueuer is closed even when enqueueing
				// throws.
				NewFsEntryEventData data = new NewFsEntryEventData(
						userFile.getAccount(), userFile.getFileid(), userFile.getParent(),
						userFile.getRawfilename(), false, userFile.getIsinfected() > 0, uuid);
				EventEnqueuer eqer = null;
				try {
					eqer = EventProxy.getEventManager().createEventEnqueuer();
					eqer.enqueueEvent(new Event("FsEntryOperation", data, String.valueOf(userFile.getAccount())));
				} finally {
					if (eqer != null) {
						eqer.close();
					}
				}

			} else
			{
				String message = "Fetch Account & UserId fail";
				log.error(uuid + message);
				throw new APIException(999,
						message);
			}
		}  catch (EventSystemException e){
			// The reply has already been sent when event sending fails, so the failure is only
			// logged.
			log.error(uuid + " error on send event", e);
		} catch (APIException ae) {
			// The exception is kept on the request under "key.apiexception", and the reply carries
			// its code and message.
			req.setAttribute("key.apiexception", ae);
			FinishBinaryUploadResponse fbuRsp = new FinishBinaryUploadResponse(
					rsp, ae.getErrorCode(), ae.getMessage());
			sendResponse(fbuRsp, uuid, null);
		} finally {
			try {
				// This closes the connection conn holds at this point: the read connection if the
				// request failed before it was closed, otherwise the write connection.
				DBUtils.close(conn);
			} catch (SQLException e) {
				log.error(uuid + "Closing db connection fail:"
						+ e.getMessage(), e);
				e.printStackTrace();
			}
		}
	} // End Main Interface

	/**
	 * Throws 221 only when the request's constraint limits size and the size is strictly above the
	 * maximum. With a maximum of 100, a size of 100 passes and 101 fails.
	 */
	private void ensureUnderFileSizeLimit(HttpServletRequest req, long fileSize) throws APIException {
		UploadFileSizeConstraint fileSizeConstraint = new UploadFileSizeConstraint(req);
		if (fileSizeConstraint.isFileSizeLimited()
				&& fileSize > fileSizeConstraint.getMaxFileSize()) {
			throw new APIException(221,
					StringUtils.objcat(
							"File size has exceed limits. filesize:", fileSize,
							"MAX_FILE_SIZE=", fileSizeConstraint.getMaxFileSize()));
		}
	}

	/**
	 * Checks the quota of the group-aware root, which is the last entry of the ACL's ancestor
	 * list, or the transaction's parent when the list is empty. For example, ancestors [5, 3, 1]
	 * give root 1.
	 */
	private void checkFileSizeUnderFolderQuota(UploadTransaction upload, long fileSize,
			GroupAwareEntryManager.GroupAwareAccessibility acl)
			throws APIException {
		List<Long> ancestors = acl.getAncestors();
		long groupAwareRoot = ancestors.isEmpty() ? upload.getParent()
				: ancestors.get(ancestors.size() - 1);

		WebGroupAwareEntryManager.getInstance()
				.checkGroupAwareFolderQuota(groupAwareRoot, fileSize);
	}

	/**
	 * An IOException while sending is logged and swallowed, so callers continue as if the reply
	 * had gone out. A non-blank message, whatever its text, adds a "Complete!" log line; error
	 * replies pass null.
	 */
	private void sendResponse(FinishBinaryUploadResponse fbuRsp, String uuid, String message) {
		try {
			fbuRsp.sendResponse();
			if (message!=null&&message.trim().length()>0) {
				log.info(uuid + "Complete!");
			}
		} catch (IOException ie) {
			log.error(uuid + "Sending response fail:"
					+ ie.getMessage());
			ie.printStackTrace();
		}
	}

	/* Delete upload transaction record */
	private void closeTransaction(String tranId, ArrayList<String> location, String uuid, Connection conn)
			throws APIException {
		try {
			log.debug(uuid + "Removing upload transaction record");
			// The delete runs on the caller's connection, so inside the rescue branch it joins the
			// caller's open transaction. Zero deleted rows is only logged, and an SQLException
			// becomes 999.
			int iAffected = UploadTransactionDAO.DeleteUploadTransaction(tranId, conn);
			if (iAffected > 0)
				log.info(uuid + "Removed upload transaction successful:"
						+ iAffected);
			else
				log.error(uuid + "Removing upload transaction fail:"
						+ iAffected);
		} catch (SQLException e) {
			throw new APIException(999,
					"Removing upload transaction id:" + tranId, e);
		}
	}

	/**
	 * Returns the size of the first location whose file exists. Lookup errors are logged and the
	 * next location is tried. If none exists, including when the list is empty, it fails with 271.
	 */
	private long getFileSizeFromAMOS(ArrayList<String> locList, AmberOSFacade facade)
			throws APIException {
		for (String loc: locList) {
			try {
				FileInfoResponse info = facade.getFileInfo(AmberOSUtils.smbPath2AmosHttpURL(
						FileRelayAPIConfig.AMOS_URL_PATTERN, loc));
				if (!info.getExists())
					continue;

				return info.getSize();
			} catch (RestAPIException e) {
				ThreadLocalLogger.getInstance().error(
						StringUtils.objcat("Fetching file size of ", loc,
								" error! try next location."), e);
			}
		}

		String msg = StringUtils.objcat("Failed to fetch fileSize! ", locList);
		throw new APIException(271, msg);
	}

	/**
	 * Finds the account's package id, then asks for the "PersonalPrivacyFilter" feature of that
	 * package. A database error is logged and returns null, which turns the privacy scan off for
	 * the request.
	 */
	private static Feature getPrivacyScanFeature(long accountid) {
		try {
			final int pkgid = UserServiceQuotaDAO.getPackageIdByAccount(accountid);
			return PackageAttrDAO.getInstance().getEnablePackageFeature(pkgid, "PersonalPrivacyFilter");
		} catch (SQLException e) {
			log.error("error on UserServiceQuotaDAO.getPackageIdByAccount() account:"+accountid, e);
		}
		return null;
	}
}// -- End Single Class
