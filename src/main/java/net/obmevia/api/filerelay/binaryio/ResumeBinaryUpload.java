/*
 * Handles an HTTP request that appends the raw request body to a file already registered by an
 * upload transaction. It reads the transaction id from the query through ResumeBinaryUploadRequest
 * and loads the transaction record. When the group-aware flag is set, it also checks the caller's
 * rights on the group folder. It then opens an AmosFileOutputStream in append mode at the stored
 * location, writes the storage location back to the record, and copies the body, with a speed
 * limit when one applies. After the stream is closed it checks that bytes received match bytes
 * sent to the backend and stores the generated checksum. Every outcome, success or error, is
 * answered with a ResumeBinaryUploadResponse XML status.
 */
package net.obmevia.api.filerelay.binaryio;

import com.brireria.dao.omnistore.Feature;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.IOCopyCondition;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.InetRange;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.FileRelayUtilConstant;
import net.obmevia.api.RelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.utils.SidProgkeyAuthorizer;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.UploadTransactionDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.UploadTransaction;
import net.obmevia.dao.omnistore.modal.UserFolderTable;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no per-request fields; all request state lives in locals of service and is passed
 * explicitly to the helper methods.
 */
public class ResumeBinaryUpload extends HttpServlet {
	private static Logger log = Logger.getLogger(ResumeBinaryUpload.class);

	/**
	 * Overrides service itself, so every HTTP method reaches this handler rather than being
	 * dispatched to doGet or doPost.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException {
		// Log prefix: "<uuid>, " when an earlier stage stored webrelay.UUID on the request,
		// otherwise empty.
		String uuid = "";
		if (req.getAttribute("webrelay.UUID") != null) {
			uuid = req.getAttribute("webrelay.UUID") + ", ";
		}
		// Binds the thread-local logger with the same prefix, so ThreadLocalLogger calls below
		// carry it too.
		ThreadLocalLogger.getInstance().init(log, uuid);
		log.info(uuid + "Resume binary upload start");
		// Stays -1 until the body copy returns; the final received-versus-sent check only runs
		// when it ends up above 0.
		long rxfromclient = -1;
		// The system variable must read exactly 1 to enable the per-file size cap; a missing or
		// non-numeric value becomes 0, which disables it.
		boolean ENABLE_UPLOAD_LIMITED = NumberUtils.toInt(
				SystemVariablesDAO.getInstance().getValue("UPLOAD_SINGLE_FILESIZE_ENABLE"), 0) == 1;
		boolean isRescuing = false;
		// Starts true and is cleared only when the transaction id does not end in "@@1".
		boolean rescueSameChecksum = true;
		try {
			ResumeBinaryUploadRequest rbuReq = new ResumeBinaryUploadRequest(req);
			log.info(uuid + "ResumeBinaryUploadRequest:" + rbuReq.toString());
			// A null or empty tx parameter is rejected with 251 before any database access.
			if (rbuReq.getTransactionId() == null || rbuReq.getTransactionId().length() == 0) {
				String msg = "TransactionId is empty!";
				log.error(uuid + msg);
				throw new APIException(251, msg);
			}
			UploadTransaction upload = null;
			try {
				log.debug(uuid + "Fetching upload transaction info by TransactionId ("
						+ rbuReq.getTransactionId() + ")");
				// A database error maps to 999, and a missing record maps to 251.
				upload = UploadTransactionDAO
						.FetchUploadTransaction(rbuReq.getTransactionId());
			} catch (SQLException e) {
				StringBuilder msg = new StringBuilder();
				msg.append("Fetching upload transaction (").append(rbuReq.getTransactionId())
						.append(") information error:").append(e.getMessage());
				log.error(uuid + msg.toString());
				throw new APIException(999, msg.toString());
			}
			if (upload == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("Upload transaction (").append(rbuReq.getTransactionId()).append(") record not found");
				log.error(uuid + msg.toString());
				throw new APIException(251, msg.toString());
			}
			UserServiceQuota packageInfo = (UserServiceQuota) req.getAttribute("webrelay.PackageInfo");
			// Falls back to -1 without package info; in group-aware mode it is replaced by the
			// folder owner, and it is used only to choose the storage type.
			long folderOwnerAccount = packageInfo != null ? packageInfo.getAccount() : -1L;
			if (rbuReq.isGroupAware()) {
				AccountInfo aInfo = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
				// Group-aware mode needs the account that an earlier stage put on the request;
				// without it the call fails with code 2.
				if (aInfo == null) {
					String msg = "AccountInfo not found on request object!";
					ThreadLocalLogger.getInstance().error(msg);
					throw new APIException(2,msg);
				}
				// The sid/progkey identity check is skipped when the config flag is set.
				if(!RelayAPIConfig.SKIPSIDPROGKEYCHECK) {
					SidProgkeyAuthorizer sidKeyChecker = new SidProgkeyAuthorizer();
					sidKeyChecker.identityVerify(new HttpRequestWrapper(req), aInfo.getUserid());
				}
				long parent = upload.getParent();
				long activeAccount = aInfo.getAccount();
				// The create ACL on the transaction's parent folder yields the account that owns
				// the group folder.
				GroupAwareEntryManager.GroupAwareAccessibility acl = WebGroupAwareEntryManager.getInstance().getGroupFolderCreateACL(activeAccount, parent);
				folderOwnerAccount = acl.getOwnerAccount();
				// A record with no uploader passes; a record whose uploader differs from the
				// active account is rejected with 501.
				if(upload.getUploaderAccount() != null && upload.getUploaderAccount() != activeAccount) {
					String msg = StringUtils.objcat("active account ", aInfo.getAccount(), " is not equal to origional uploaderAccount ", upload.getUploaderAccount());
					ThreadLocalLogger.getInstance().error(msg);
					throw new APIException(501, msg);
				}
				AccountInfo owner = WebAccountInfoManager.getInstance().getAccountInfo(acl.getOwnerAccount());
				// When the active account is not the owner, the active account is recorded as
				// uploader and a request message names the real uploader; the record is saved
				// later by UpdateUploadTransaction.
				if(owner.getAccount() != activeAccount) {
					AccountInfo realUploader = WebAccountInfoManager.getInstance().getAccountInfo(activeAccount);
					req.setAttribute("webrelay.message", StringUtils.objcat("Real uploader (", realUploader.getUserid(), ")"));
					upload.setUploaderAccount(new Long(activeAccount));
				}				
			}
			log.info(uuid + "Fetched upload transaction info by TransactionId ("
					+ rbuReq.getTransactionId() + ") successful");
			// Example: "x@@1" gives rescuing with same checksum true, "x@@0" gives rescuing with
			// same checksum false, and "x" gives not rescuing with same checksum false.
			isRescuing = upload.getTransactionId().endsWith("@@1");
			if (!isRescuing) {
				isRescuing = upload.getTransactionId().endsWith("@@0");
				rescueSameChecksum = false;
			}
			long maxFileSize = 0L;
			long uploadBandwidth = 0;
			boolean isnotprivilegedbandwidthsite_host = false;
			if (req.getAttribute("webrelay.PackageInfo") != null) {
				packageInfo = (UserServiceQuota) req.getAttribute("webrelay.PackageInfo");

				InetRange inetRange = InetRange.getInetRange("privilegedbandwidthsite.host");
				// A client inside the privileged range keeps uploadBandwidth at 0, so no
				// SpeedLimitCondition is applied to it.
				isnotprivilegedbandwidthsite_host = !inetRange
						.contains_ip(req.getRemoteAddr());
				log.info(uuid + " isnotprivilegedbandwidthsite_host="
						+ isnotprivilegedbandwidthsite_host);
				if (isnotprivilegedbandwidthsite_host) {
					uploadBandwidth = packageInfo.getUploadBandWidth() * FileRelayUtilConstant.BANDWIDTH_FACTOR;
				}
				maxFileSize = packageInfo.getMaxFileSize();
			}
			log.info(uuid + " uploadBandwidth=" + uploadBandwidth);
			AmosFileOutputStream out = null;
			// Stream settings: append to the existing file, compute a checksum, no virus scan,
			// temporary folder WebRelay_Tmp.
			AmosFileOutputStream.UploadFileModel smbReq = new AmosFileOutputStream.UploadFileModel();
			smbReq.IsScanVirus(false);
			smbReq.setUuid(uuid);
			smbReq.setTemporaryFolder("WebRelay_Tmp");
			smbReq.setIsAppend(true);
			smbReq.isNeedChecksum(true);
			smbReq.isRescue(isRescuing);
			smbReq.isRescueSameChecksum(rescueSameChecksum);
			smbReq.setFileSize(upload.getFileSize());
			// The size cap applies only to non-rescue uploads, with the system flag on and a
			// package maximum above 0; a package maximum of 0 means no cap.
			if ((!isRescuing) && ENABLE_UPLOAD_LIMITED && ((packageInfo != null) && (maxFileSize > 0))) {
				smbReq.isLimitedUploadSize(true);
				smbReq.setMaxFileSize(maxFileSize);
			}
			// Passing the stored location and pair back lets the append continue the same stored
			// file.
			if (upload.getLocation() != null) {
				smbReq.setLocation(upload.getLocation());
			}
			if (upload.getOrgLocation() != null) {
				smbReq.setOrgLocation(upload.getOrgLocation());
			}
			if (upload.getPairId() != null) {
				smbReq.setPairId(upload.getPairId());
			}
			try {
				try {
					log.debug(uuid + "Preparing to retrieve upload file");
					Integer storageType = null;
					// Group-aware uploads take the storage type of the folder owner's account;
					// other uploads use the package value, or null without a package.
					if(rbuReq.isGroupAware()){
						storageType = WebAccountInfoManager.getInstance()
							.getStorageTypeByAccount(folderOwnerAccount);
					} else {
						storageType = packageInfo != null ? packageInfo.getStorageType() : null;		
					}
					out = new AmosFileOutputStream(smbReq,
							getServletContext(), storageType);
					log.debug(uuid + "Prepared to retrieve upload file OK");
				} catch (IOException e) {
					log.error(uuid + e.getMessage());
					throw new APIException(999, e);
				} catch (RestAPIException e) {
					log.error(uuid + e.getMessage());
					// Storage path, type, permission, directory and existence errors map to 330;
					// any other storage return code maps to 999.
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
				catch (APIException e) {
					log.error(uuid + e.getMessage());
					// Rewraps the error while keeping its code.
					throw new APIException(e.getErrorCode(), e);
				}
				// The stream must report both a location and an original location, or the upload
				// stops with 999 before any body bytes are read.
				if ((out.getLocation() == null) || (out.getOrgLocation() == null)) {
					log.error(uuid + "Fetch storage pair from metadata fail");
					throw new APIException(999, "Fetch storage pair from metadata fail");
				}
				// Saves the location and pair the stream actually opened, and clears time, before
				// copying; an update touching 0 rows fails with 999.
				upload.setLocation(out.getLocation());
				upload.setOrgLocation(out.getOrgLocation());
				upload.setPairId(out.getPairId());
				upload.setTime(null);
				try {
					log.debug(uuid + "Update upload transaction information");
					int iAffected = UploadTransactionDAO.UpdateUploadTransaction(upload);
					if (iAffected <= 0) {
						String msg = "Updated upload transaction information fail!";
						log.error(uuid + msg + "(" + iAffected + ")");
						throw new APIException(999, msg);
					}
					log.info(uuid + "Updated upload transaction information successful:" + iAffected);
				} catch (SQLException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Update upload transaction information error:").append(e.getMessage());
					log.error(uuid + msg.toString());
					throw new APIException(999, msg.toString(), e);
				}
				try {
					log.info(uuid + "Starting retrieving file......");
					// Stays null unless the package has the SpeedLimitByUploadSize feature and the
					// folder qualifies.
					IOCopyCondition.SpeedLimitByLengthCondition condition = null;
					if (packageInfo != null) {
						Feature f = PackageAttrDAO.getInstance().getEnablePackageFeature(packageInfo.getPackageId(), "SpeedLimitByUploadSize");
						if (f != null) {
							String rootids = f.getProperty("RootFolderIDList");
							long limitBandwidth = Long.parseLong(f.getProperty("Bandwidth_Control")) * FileRelayUtilConstant.BANDWIDTH_FACTOR;
							// Uploaded_size is given in megabytes: 50 becomes 52,428,800 bytes; a
							// missing value becomes 0.
							long limitUploadSize = NumberUtils.toLong(f.getProperty("Uploaded_size")) * 1024 * 1024;
							log.trace(StringUtils.objcat(uuid, "SpeedLimitByUploadSize feature root folderid list:", rootids, " bandwidth:", limitBandwidth, " when size:", limitUploadSize));
							// An empty root folder list applies the limit to every folder.
							if ((rootids != null) && (rootids.length() != 0)) {
								String rootFolderid = null;
								// A pseudo-folder parent is used as its own root id; otherwise the
								// root id comes from the folder row of the package account, and no
								// row means no limit.
								if (FileUpload.IsPseudoFolder(upload.getParent())) {
									rootFolderid = String.valueOf(upload.getParent());
								} else {
									UserFolderTable folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(packageInfo.getAccount(), upload.getParent());
									if (folder != null) {
										rootFolderid = String.valueOf(folder.getRootFolderId());
									}
								}
								log.trace(uuid + "root folderid:" + rootFolderid);
								// The id must appear followed by a comma, e.g. "34" matches in
								// "12,34,".
								if ((rootFolderid != null) && (rootids.indexOf(rootFolderid + ",") >= 0)) {
									AmberOSFacade facade = AmberOSFacade.getInstance(AmosUtils.getAmosToken(getServletContext()));
									// Queries the storage size of the first two location entries,
									// so the location list must hold at least two paths.
									FileInfoResponse info = facade.getFileInfo(new String[] { AmberOSUtils.smbPath2AmosHttpURL(
													FileRelayAPIConfig.AMOS_URL_PATTERN, upload.getLocation().get(0)),
													AmberOSUtils.smbPath2AmosHttpURL(
															FileRelayAPIConfig.AMOS_URL_PATTERN, upload.getLocation().get(1)) });
									log.trace(info);
									if (info.getExists()) {
										// Bytes already stored count toward the threshold, e.g.
										// 52,428,800 minus 10,485,760 existing leaves 41,943,040.
										limitUploadSize -= info.getSize();
									}
									condition = new IOCopyCondition.SpeedLimitByLengthCondition(limitBandwidth, limitUploadSize);
									log.info(StringUtils.objcat(uuid, "SpeedLimitByUploadSize enabled parent folder:", rootFolderid, " bandwidth:", limitBandwidth, " when size:", limitUploadSize));
								}
							} else {
								log.info(StringUtils.objcat(uuid, "SpeedLimitByUploadSize enabled all root folder bandwidth:", limitBandwidth, " when size:", limitUploadSize));
								condition = new IOCopyCondition.SpeedLimitByLengthCondition(limitBandwidth, limitUploadSize);
							}
						}
					}
					// Precedence: the feature condition first, then the package bandwidth limit,
					// then an unthrottled buffered copy.
					if ((condition != null)) {
						rxfromclient = IOUtils.conditionalCopyIO(req.getInputStream(), out, condition);
					} else if ((uploadBandwidth > 0)) {
						rxfromclient = IOUtils.conditionalCopyIO(req.getInputStream(), out,
								new IOCopyCondition.SpeedLimitCondition(uploadBandwidth, FileRelayAPIConfig.UPLOAD_BUFFER_SIZE));
					} else {
						rxfromclient = IOUtils.copyIO(req.getInputStream(), out, FileRelayAPIConfig.UPLOAD_BUFFER_SIZE);
					}
					log.info(uuid + StringUtils.objcat("File retrieved successful! (rx:",rxfromclient," tx:",out.getTransmitLength(),")"));
				} catch (RestAPIException e) {
					switch (e.getReturnCode()) {
					case AMBERS_FLNOTF:
						throw new APIException(330, "Storage System: path file not found", e);
					case AMBERS_NOFILE:
						throw new APIException(330, "Storage System: path is not a file", e);
					case AMBERS_NOPERM:
						throw new APIException(330, "Storage System: no enought permission", e);
					default:
						throw new APIException(999, "Upload error", e);
					}
				}catch (SQLException e) {
					throw new APIException(e);
				}catch (IOException ie) {
					StringBuilder msg = new StringBuilder();
					msg.append("Upload file to server");
					msg.append(", Folder:").append(upload.getParent());
					msg.append(" error:").append(ie.getMessage());
					log.error(uuid + msg.toString());
					// On a copy failure the checksum is cleared and the record is saved before the
					// error is raised.
					upload.setChecksumGen(null);
					if (!updateUploadTransaction(uuid, upload)) {
					}
					// Connection resets and read timeouts map to 228, the exact message "File Size
					// Limit Exceeded" maps to 221, and anything else maps to 999.
					int errCode = 999;
					if ((ie.getMessage().indexOf("Connection reset") >= 0) || (ie.getMessage().indexOf("Read timed out") >= 0))
						errCode = 228;
					else if (ie.getMessage().equals("File Size Limit Exceeded"))
						errCode = 221;
					else {
						errCode = 999;
					}
					throw new APIException(errCode, ie);
				}
			}finally {
				// Always closes the stream; an error here becomes 4901 or 999 and, by Java finally
				// semantics, replaces any exception already propagating.
				if (out != null) {
					try {
						out.close(false);
						log.info(uuid + "Closing uploading file successful!");
					} catch (IOException ie) {
						throw new APIException(4901, ie);
					} catch (RestAPIException e) {
						throw new APIException(999, e);
					}
				}
			}
			// Runs after close; a body of 0 bytes skips the comparison.
			if ((out != null) && (rxfromclient > 0) && (rxfromclient != out.getTransmitLength())) {
				throw new APIException(4901,StringUtils.objcat("ERROR: rx from client:",rxfromclient," tx to backend:", out.getTransmitLength()));
			}
			if ((out != null) && smbReq.isNeedChecksum()) {
				// The checksum is read only after the stream is closed, then saved on the record.
				upload.setChecksumGen(out.getChecksum());
				if (!updateUploadTransaction(uuid, upload)) {
				}
			}
			// Status 0 signals success.
			new ResumeBinaryUploadResponse(rsp, 0).sendResponse();
			log.trace(uuid + "Complete!");
		} catch (IOException e) {
			// Covers IOExceptions outside the inner handlers, such as reading the request stream
			// or sending the success response.
			sendError(req, rsp, uuid, new APIException(4901, e));
		} catch (APIException apie) {
			sendError(req, rsp, uuid, apie);
		}
	}
	/**
	 * Exposes the exception to later stages through the key.apiexception request attribute, then
	 * replies with its code and message.
	 */
	private void sendError(final HttpServletRequest req, HttpServletResponse rsp, String uuid, APIException apie) {
		req.setAttribute("key.apiexception", apie);
		log.error(uuid+ "error on resume upload.", apie);
		
		ResumeBinaryUploadResponse rbuRsp = new ResumeBinaryUploadResponse(rsp,
				apie.getErrorCode(),apie.getMessage());
		// A failure to write the error reply is only logged, so nothing escapes service.
		try {
			rbuRsp.sendResponse();
		} catch (IOException e) {
			log.error(uuid + "Sending response failed.", e);
			e.printStackTrace();
		}
	}
	/**
	 * Saves the record, usually after its generated checksum changed; returns true only when at
	 * least one row was updated, and false on 0 rows or an SQLException.
	 */
	protected boolean updateUploadTransaction(String uuid, UploadTransaction upload) {
		if (upload.getChecksumGen() != null)
			log.debug(uuid
					+ "Generated Checksum:[" + upload.getChecksumGen() + "]");
		else {
			log.debug(uuid + "Generated Checksum:[null]");
		}
		try {
			log.debug(uuid + "Update upload transaction information (with generated checksum)");
			int iAffected = UploadTransactionDAO.UpdateUploadTransaction(upload);
			if (iAffected > 0) {
				log.info(uuid
						+ "Updated upload transaction information (with generated checksum) successful:" + iAffected);
				return true;
			}
			String msg = "Updated upload transaction (with generated checksum) information fail!";
			log.error(uuid + msg + "(" + iAffected + ")");
			return false;
		} catch (SQLException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Update upload transaction (with generated checksum) information error:")
					.append(e.getMessage());
			log.error(uuid + msg.toString());
		}return false;
	}
}
