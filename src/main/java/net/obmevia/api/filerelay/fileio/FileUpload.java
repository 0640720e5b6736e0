/*
 * Accepts one uploaded file, given either as a byte stream or as an image, and stores it as a user
 * file record. It first checks the destination folder, then writes the content through an
 * AmosFileOutputStream into relay storage. For streams it checks the received SHA-512 digest and
 * length against the output's own values. Inside one database transaction it queues a folder tree
 * size and quota update, then inserts a new UserFileTable row or records the old content as a
 * version and updates the existing row. FileUploadRequest carries the input and options into run,
 * and FileUploadResponse carries the status code, message and record back; failed uploads delete
 * both stored locations.
 */
package net.obmevia.api.filerelay.fileio;

import com.brireria.dao.omnistore.Feature;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.brireria.dao.omnistore.SystemFolderManager;
import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.dao.omnistore.model.BasePendingDeleteFolderModelDAO;
import com.zallenor.dao.omnistore.model.BaseUpdateTreeSizeAndQuotaModelDAO;
import com.zallenor.dao.omnistore.model.FileDiffTrunkModel;
import com.zallenor.dao.omnistore.model.UpdateTreeSizeAndQuotaModel;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.DateUtils;
import com.zallenor.utils.IOCopyCondition;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.binaryio.WebGroupAwareEntryManager;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.filerelay.utils.PrivacyUtils;
import net.obmevia.api.util.AttributeAnalyze;
import net.obmevia.api.util.AttributeExtractFields;
import net.obmevia.dao.omnistore.AccountServiceStateDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.PseudoFolderDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.AccountServiceState;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserFolderTable;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Receives an uploaded file into relay storage and records it in the user file table.
 */
public class FileUpload {
	/**
	 * Shared by every instance; most per-request messages go to the thread-local logger instead,
	 * prefixed with the request uuid.
	 */
	private static Logger log = Logger.getLogger(FileUpload .class);
	/**
	 * The request's UserFileTable is changed in place by run (display, name, locations, size, id,
	 * version), and the response hands back the same object.
	 */
	private FileUploadRequest req = null;
	private ServletContext ctx = null;
	/**
	 * Passed unchanged to the AmosFileOutputStream constructor; this class does not read it
	 * otherwise.
	 */
	private Integer storageType;	
	
	/**
	 * The servlet request argument is accepted but not stored, so this behaves exactly like the
	 * three-argument constructor.
	 */
	public FileUpload(FileUploadRequest req, ServletContext ctx, HttpServletRequest servletReq,Integer storageType) {
		this.req = req;
		this.ctx = ctx;
		this.storageType = storageType;
	}
	public FileUpload(FileUploadRequest req, ServletContext ctx,Integer storageType) {
		this.req = req;
		this.ctx = ctx;
		this.storageType = storageType;
	}
	
	/**
	 * Runs with no group-aware quota check and no file size limit.
	 */
	public FileUploadResponse run() throws APIException {
		return run(null, null);
	}

	/**
	 * Stores the uploaded content and inserts or updates the matching UserFileTable record.
	 * 
	 * @param groupAwareRoot
	 *            group-aware root folder whose quota is checked, or null
	 * @param fileSizeUpperBound
	 *            maximum accepted file size, or null for no limit
	 */
	public FileUploadResponse run(Long groupAwareRoot, Long fileSizeUpperBound) throws APIException {
		// Assigned only when an existing file is overwritten; the response takes its id from the
		// record instead.
		long fileId = -999;
		// Set to the parent itself for pseudo folders, otherwise to the folder row's root id;
		// copied into the record later only if the record has no root id of its own.
		Long rootFolderId = null;
		String msg;
		// One buffer is reused for several log and error texts, so each use clears or replaces it
		// first.
		StringBuilder mes = new StringBuilder();
		UserFileTable file = req.getUserFile();
		ThreadLocalLogger tlog = ThreadLocalLogger.getInstance();
		
		// A parent id of -3 is treated as a backup folder without any lookup; for real folders the
		// flag is replaced from the folder row below.
		boolean isBackupFolder = file.getParent() == -3;
		if (IsPseudoFolder(file.getParent()))
			rootFolderId = file.getParent();

		// Get Folder Info
		if (!isBackupFolder && !IsPseudoFolder(file.getParent())) {
			// Only real folders are looked up; backup (-3) and pseudo parents skip the existence,
			// pending-delete and system-folder checks.
			try {
				UserFolderTable folder = null;
				tlog.debug(req.getUuid() + "Checking destination folder's existence");
				// With a group-aware root the folder row is read under the owner account from the
				// create ACL, because the folder may belong to another account; the pending-delete
				// lookup below still uses the uploader's account.
				if (groupAwareRoot != null) {
					GroupAwareEntryManager.GroupAwareAccessibility acl = WebGroupAwareEntryManager.getInstance().getGroupFolderCreateACL(file.getAccount(), file.getParent());
					folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(acl.getOwnerAccount(), file.getParent());
				} else {
					folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(file.getAccount(), file.getParent());
				}
				
				// A missing or pending-delete folder returns status 218 as a response, whereas the
				// recycle bin and wastebin cases below throw it.
				if (folder == null) {
					msg = "Parent folder is not existed!";
					tlog.debug(req.getUuid() + msg);
					return new FileUploadResponse(218, msg);
				}

				// The connection is used only for the pending-delete lookup and is closed in
				// finally, including on the early return.
				Connection conn = null; 
				try {
					conn = ConnectionUtil.getConnection();
					if (BasePendingDeleteFolderModelDAO.getInstance().findByAccountAndFolderId(conn, file.getAccount(), file.getParent()) != null) {
						msg = "Destination folder is pending delete!";
						tlog.debug(req.getUuid() + msg);
						return new FileUploadResponse(218, msg);
					}
				} finally {
					DBUtils.close(conn);
				}				
				
				rootFolderId = folder.getRootFolderId();
				// Uploading into the recycle bin or wastebin is not allowed
				if (rootFolderId != null) {
					// The root id is compared as a string with the parent field of the account's
					// personal recycle bin and wastebin folders; a match rejects the upload with
					// 218 before any content is read.
					long account = folder.getAccount();
					String MY_RECYCLEBIN = "MyRecycleBin";
					String MY_WASTEBIN = "MyWastebin";
					
					UserFolderTable myRecycleBin = SystemFolderManager.getInstance().getPersonalSystemFolder(account, MY_RECYCLEBIN);
					UserFolderTable myWastebin = SystemFolderManager.getInstance().getPersonalSystemFolder(account, MY_WASTEBIN);
					
					if ((myRecycleBin != null) && (myRecycleBin.getParent().equals(rootFolderId.toString()))) {
						throw new APIException(218, "Cann't upload file to MyRecycleBin");
					}
					
					if ((myWastebin != null) && (myWastebin.getParent().equals(rootFolderId.toString()))) {
						throw new APIException(218, "Cann't upload file to MyWastebin");
					}
				}

				// A folder row with Isbakfolder equal to 1 marks a backup folder.
				isBackupFolder = folder.getIsbakfolder() == 1;
				
				tlog.debug(req.getUuid() + StringUtils.strcat("Checked destination folder's existence OK", 
							", IsBackupFolder:" + folder.getIsbakfolder(), 
							", RootFolderId:" + rootFolderId));
			} catch (SQLException e) {
				String strMsg = req.getUuid() + "Fetch UserFolderTable error";
				tlog.debug(strMsg, e);
				throw new APIException(999, strMsg, e);
			}
		}

		// Backup folders accept only requests flagged as backup; others get status 253.
		if (isBackupFolder && !req.IsBackup()) {
			msg = "Access Deny, Target folder (" + file.getParent() + ") a backup folder!";
			tlog.debug(req.getUuid() + msg);
			return new FileUploadResponse(253, msg);
		}

		// When no display name is given, it defaults to the Base64 form of the raw file name.
		if (file.getDisplay() == null) {
			String fileDisplay = Base64.encodeToBase64String(file.getRawfilename());
			file.setDisplay(fileDisplay);
		}

		// Skipped when auto-rename is on, when the file is encrypted, when an existing file id is
		// being overwritten, and for the listed special parents; the same conditions gate the
		// recheck after upload.
		if (!req.isAutoRename() && file.getIsencrypted() != 1
				&& file.getFileid() <= 0 && file.getParent() != -1
				&& file.getParent() != FileRelayAPIConfig.SYSTEM_DUMMY_FOLDER && file.getParent() != FileRelayAPIConfig.SYSTEM_COMPANIONFILE_ROOT
				&& file.getParent() != -11) {
			log.info(req.getUuid() + "Checking if fileName is duplication in folder");
			try {

				tlog.debug(req.getUuid() + "Check file name duplication");
				
				// Index 0 is a status, 1 a file id, 2 a folder id and 3 a deleted flag, as the log
				// line below labels them.
				Long[] ret = UserFileTableDAO.checkFileNameExisted(file.getAccount(),
						file.getParent(), file.getRawfilename(),
						file.getDisplay());

				mes = new StringBuilder();
				if (ret.length >= 4) {
					mes.append("Status=").append(ret[0]).append(", FileId=")
							.append(ret[1]).append(", FolderId=")
							.append(ret[2]).append(", IsOrigDeleted=")
							.append(ret[3]);
				}

				tlog.debug(req.getUuid() + "Check file name duplication OK :" + mes.toString());
				
				// Only status 1 with a zero deleted flag is a collision; for example {1, 57, 0, 0}
				// returns 214 with the record, {1, 0, 12, 0} returns 214 for a subfolder, and {1,
				// 0, 0, 0} falls through and uploads.
				if (ret[0] == 1 && ret[3] == 0) {
					if (ret[1] > 0) {
						msg = "File name is already existed!";
						tlog.debug(req.getUuid() + msg);
						return new FileUploadResponse(214, msg, file);
					} else if (ret[2] > 0) {
						msg = "File name is duplicated with subfolder!";
						tlog.debug(req.getUuid() + msg);
						return new FileUploadResponse(214, msg);
					}
				}
				log.info(req.getUuid() + "Checking if fileName is duplication in folder done");
			} catch (SQLException e) {
				msg = "Check file name is existed error:" + e.getMessage();
				tlog.debug(req.getUuid() + msg);
				// The database error becomes status 999 carrying only its message text.
				throw new APIException(999, msg);
			}
		}		

		// Looked up once; a non-null feature turns on privacy scanning in the output stream and
		// later drives the threshold comparison and the stored privacy data.
		Feature fPrivacyScan = PackageAttrDAO.getInstance().getEnablePackageFeature(req.getPackageId(), "PersonalPrivacyFilter");
		
		/* Get temporary local upload file name */
		AmosFileOutputStream fo = null;		
		try {
			log.info(req.getUuid() + "new AmosFileOutputStream()");
			// The output is created in the WebRelay_Tmp area; storage return codes map to 330 with
			// a readable reason, any other code to 999.
			fo = new AmosFileOutputStream(req.getRelayId(),"WebRelay_Tmp", req.getUuid(),this.ctx,this.storageType);	
			fo.setScanVirus(req.isVirusScanEnable());
			if (fPrivacyScan != null) {
				fo.setScanPrivacy(true);
			}
			log.info(req.getUuid() + "new AmosFileOutputStream() done");
		} catch (RestAPIException e) {
			tlog.error("", e);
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
		} catch (IOException e) {
			tlog.error("", e);
			throw new APIException(999, e);
		}		
		
		try {
			tlog.info(req.getUuid() + "Start retrieving file....");

			// Images are encoded as JPEG and written directly, with no digest comparison, no speed
			// limit and no quota or size check.
			if (req.IsImage()) {
				ImageIO.write(req.getBufferedImage(), "jpg", fo);
			} else {
				// The digest is computed over exactly the bytes read from the request, so it can
				// be compared with the checksum the output stream computes on its side.
				MessageDigest md = MessageDigest.getInstance("SHA-512");
				DigestInputStream in = new DigestInputStream(req.getInputStream(), md);
				
				long uploadlen = -1;	
				
				IOCopyCondition.SpeedLimitByLengthCondition condition = null;
				// With RootFolderIDList empty the limit applies to every folder; otherwise only
				// when the destination root is listed. Bandwidth_Control 8 gives 8 × 128 = 1024,
				// and Uploaded_size 100 gives 100 megabytes in units of CONSTANT_SIZE_MEGABYTES; a
				// missing Bandwidth_Control makes Long.parseLong throw NumberFormatException,
				// while a bad Uploaded_size becomes 0.
				Feature f = PackageAttrDAO.getInstance().getEnablePackageFeature(req.getPackageId(), "SpeedLimitByUploadSize");
				if (f != null) {
					String rootids = f.getProperty("RootFolderIDList");
					long limitBandwidth = Long.parseLong(f.getProperty("Bandwidth_Control")) * 128;
					long limitUploadSize = NumberUtils.toLong(f.getProperty("Uploaded_size")) * FileRelayAPIConfig.CONSTANT_SIZE_MEGABYTES;
					log.trace(StringUtils.objcat(req.getUuid(), "SpeedLimitByUploadSize feature root folderid:",rootids, " bandwidth:", limitBandwidth, " when size:", limitUploadSize));
					if (rootids != null && rootids.length() != 0) {
						String rootFolderid = null;
						if (IsPseudoFolder(file.getParent())) {
							rootFolderid = String.valueOf(file.getParent());
						} else {
							// This lookup uses the uploader's account, not the group owner used in
							// the first folder check.
							UserFolderTable folder = UserFolderTableDAO.getFolderInfoByAccountFolderId(file.getAccount(), file.getParent());
							if (folder != null) {
								rootFolderid = String.valueOf(folder.getRootFolderId());
							}
						}
						
						log.trace(req.getUuid() + "root folderid:" + rootFolderid);
						// Each id in the list must be followed by a comma to match; for example,
						// root 34 matches "12,34," but not "12,34".
						if (rootFolderid != null && rootids.indexOf(rootFolderid + ",") >= 0) {
							tlog.info(StringUtils.objcat(req.getUuid(), "SpeedLimitByUploadSize enabled parent folder:",rootFolderid, " bandwidth:", limitBandwidth, " when size:", limitUploadSize));
							condition = new IOCopyCondition.SpeedLimitByLengthCondition(limitBandwidth, limitUploadSize);
						}
					} else {
						tlog.info(StringUtils.objcat(req.getUuid(), 
								"SpeedLimitByUploadSize enabled all root folder bandwidth:", limitBandwidth, " when size:", limitUploadSize));
						condition = new IOCopyCondition.SpeedLimitByLengthCondition(limitBandwidth, limitUploadSize);
					}
				}
				tlog.info(req.getUuid() + "IOUtils.conditionalCopyIO() start");
				// The feature's length-based limit takes precedence, then a positive per-request
				// bandwidth, and otherwise a plain buffered copy.
				if (condition != null) {
					uploadlen = IOUtils.conditionalCopyIO(in, fo, condition);
				} else if (req.getUploadBandwidth() > 0) {
					uploadlen = IOUtils.conditionalCopyIO(in, fo, new IOCopyCondition.SpeedLimitCondition(req.getUploadBandwidth(), 
																						FileRelayAPIConfig.UPLOAD_BUFFER_SIZE));
				} else {
					uploadlen = IOUtils.copyIO(in, fo, FileRelayAPIConfig.UPLOAD_BUFFER_SIZE);
				}
				tlog.info(req.getUuid() + "IOUtils.conditionalCopyIO() done len:" + uploadlen);
				
				// Quota and size limits are checked against the length actually copied, after the
				// whole upload; a failing check throws APIException, which the handler below turns
				// into discarding both copies.
				if (null != groupAwareRoot) {
					WebGroupAwareEntryManager.getInstance().checkGroupAwareFolderQuota(groupAwareRoot, uploadlen);
				}
				tlog.info(req.getUuid() + "checkGroupAwareFolderQuota checked. folder:" + groupAwareRoot);
				if (null != fileSizeUpperBound) {
					long MAX_FILE_SIZE = fileSizeUpperBound;
					if (uploadlen > MAX_FILE_SIZE)
						throw new APIException(221, StringUtils.objcat(
								"File size has exceed limits. filesize:", uploadlen, ", MAX_FILE_SIZE=", MAX_FILE_SIZE));
				}
				tlog.info(req.getUuid() + "fileSizeUpperBound checked. folder:" + fileSizeUpperBound);
							
				// The output is flushed and closed before its transmit length and checksum are
				// read, and the input is closed before its digest is taken.
				fo.flush();
				fo.close();				
				in.close();

				// The digest bytes are turned into a hex string and compared, with equals, to the
				// output's checksum, and the received length to the transmitted length; any
				// mismatch rejects the upload with 999.
				String checksum = ByteUtils.getHexString(in.getMessageDigest().digest());
				tlog.debug(StringUtils.objcat(req.getUuid(), "File retrieved. rx length:", uploadlen, " rx checksum:"+checksum));
				tlog.debug(StringUtils.objcat(req.getUuid(), "File retrieved. tx length:", fo.getTransmitLength(), " tx checksum:"+fo.getAmosChecksum()));
				
				if (uploadlen != fo.getTransmitLength() || !fo.getAmosChecksum().equals(checksum)) {
					throw new APIException(999, "rx and tx length or checksum comapre failed!");
				}
			}
		} 		
		catch (SQLException e) {			
			// A database error from the speed-limit folder lookup discards the partial upload and
			// is rethrown as an APIException.
			discardUpload(fo);
			throw new APIException(e);
		} catch (NoSuchAlgorithmException e) {			
			throw new APIException(e);
		} catch (APIException e) {
			// A refused upload (quota, size, checksum) keeps neither its temporary nor its moved copies
			discardUpload(fo);
			throw e;
		} catch (IOException e) {
			// Read or write failures close the output without moving it, delete both locations,
			// and then pick a status code from the cause or message.
			tlog.debug(req.getUuid() + "File retrieved fail:" + e.getMessage(), e);
			
			try {			
				fo.close(false);
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation1());
				removeTempFile(fo.getLocation1());
				tlog.debug(req.getUuid() + "Removed temporary file " + fo.getLocation1() + " OK");
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation2());
				removeTempFile(fo.getLocation2());
				tlog.debug(req.getUuid() + "Removed temporary file " + fo.getLocation2() + " OK");
			} catch (IOException e1) {
				tlog.error("Close output fail", e1);
			} catch (RestAPIException e2) {
				tlog.error("Close output fail", e2);
			}
			
			// Size-limit causes raised by commons-fileupload become 221 for a single file and 222
			// for the total upload size; other read errors are classified by their message text.
			Throwable t = e.getCause();			
			if (t instanceof FileUploadBase.FileSizeLimitExceededException) {
				msg = "File size has exceed limits";
				tlog.error(req.getUuid() + msg, e);
				throw new APIException(221, msg, e);
			}

			if (t instanceof FileUploadBase.SizeLimitExceededException) {
				msg = "Total upload size has exceed daily upload limits";
				tlog.error(req.getUuid() + msg, e);
				throw new APIException(222, msg, e);
			}
			
			msg = "Upload file to server";
			mes = new StringBuilder(msg);
			mes.append(", Folder:")
					.append(file.getParent())
					.append(") error:")
					.append(e.getMessage());
			msg = mes.toString();
			tlog.error(req.getUuid() + msg, e);
			// Truncated streams, connection resets and read timeouts give 228 so the client can
			// tell a broken transfer apart; anything else gives 999.
			if (e.getMessage().lastIndexOf("Stream ended unexpectedly") >= 0
					|| e.getMessage().lastIndexOf("Connection reset") >= 0
					|| e.getMessage().lastIndexOf("Read timed out") >= 0) {
				throw new APIException(228, msg);
			} else {
				throw new APIException(999, msg);
			}						
		} finally {
			// Runs on every path, including success where the output is already closed, so the
			// stream is never left open.
			IOUtils.closeQuitely(fo);
		}

		// An output that reports failure skips all database work and only cleans up its two
		// locations.
		if (fo.isSuccessful()) {
			try {
				// Checks are repeated after the upload, since the folder or names may have changed meanwhile
				if (file.getIsencrypted() != 1 && file.getFileid() <= 0
						&& file.getParent() != -1 && file.getParent() != FileRelayAPIConfig.SYSTEM_DUMMY_FOLDER
						&& file.getParent() != FileRelayAPIConfig.SYSTEM_COMPANIONFILE_ROOT && file.getParent() != -11) {
					// Re-Check
					if (!IsPseudoFolder(file.getParent())) {
						// The recheck asks GroupAwareEntryManager for create access; a null result
						// means the folder is gone or not writable, and 218 is thrown so the outer
						// handler deletes the stored copies.
						try {
							tlog.debug(req.getUuid() + "Recheck parent folder existence");
							GroupAwareEntryManager.GroupAwareAccessibility acl = GroupAwareEntryManager.getInstance().access(file.getAccount(), file.getParent(), true, GroupAwareEntryManager.MASK_CREATE);
							if (acl == null) {
								msg = "Re-check parent folder is not existed!";
								tlog.debug(req.getUuid() + msg);
								throw new APIException(218, msg);
							}
							
							Connection conn = null; 
							try {
								conn = ConnectionUtil.getConnection();
								if (BasePendingDeleteFolderModelDAO.getInstance().findByAccountAndFolderId(conn, file.getAccount(), file.getParent()) != null) {
									msg = "Destination folder is pending delete!";
									tlog.debug(req.getUuid() + msg);
									throw new APIException(218, msg);
								}
							} finally {
								DBUtils.close(conn);
							}								
							
							tlog.debug(req.getUuid() + "Recheck file name duplication OK");
						} catch (SQLException e) {
							msg = "Fetch UserFolderTable error:"
									+ e.getMessage();
							tlog.debug(req.getUuid() + msg);
							throw new APIException(999, msg);
						}
					}

					// Check file name duplication
					tlog.debug(req.getUuid() + "Recheck file name duplication");
					try {
						Long[] ret = UserFileTableDAO.checkFileNameExisted(file
								.getAccount(), file.getParent(), file
								.getRawfilename(), file.getDisplay());

						mes = new StringBuilder();
						if (ret.length >= 4) {
							mes.append("Status=").append(ret[0]).append(
									", FileId=").append(ret[1]).append(
									", FolderId=").append(ret[2]).append(
									", IsOrigDeleted=").append(ret[3]);
						}

						tlog.debug(req.getUuid() + "Recheck file name duplication OK : " + mes.toString());
						// After upload a collision renames rather than rejects. For "report.pdf"
						// the search pattern is "report (%).pdf"; if the highest match is "report
						// (3).pdf" the serial parsed is 3 and the new name is "report (4).pdf",
						// and with no match it becomes "report (1).pdf".
						if (ret[0] == 1 && ret[3] == 0) {
							// Rename to "name (n).ext" with the next free serial number
							String majorName = file.getRawfilename();
							tlog.debug(req.getUuid() + "FileName ("
									+ majorName + ") is existed!");
							String extName = "";
							int serial = 0;
							int pos = majorName.lastIndexOf('.');
							// The dot must not be the first character, so ".bashrc" keeps no
							// extension and becomes ".bashrc (1)".
							if (pos > 0) {
								extName = majorName.substring(pos);
								majorName = majorName.substring(0, pos);
							}

							String searchName = new StringBuilder(majorName)
									.append(" (%)").append(extName).toString();
							String resultName = UserFileTableDAO
									.getFileNameWithSerialByAccountParentRawFileName(
											file.getAccount(),
											file.getParent(), searchName);
							if ((resultName != null)
									&& (resultName.trim().length() > 0)) {
								// Skips the base name plus " (" so the text starts at the serial
								// digits; a non-numeric serial parses as 0 and yields (1).
								String tmp = resultName.substring(majorName
										.length() + 2);
								pos = tmp.indexOf(')');
								if (pos > 0)
									serial = NumberUtils.toInt(tmp.substring(0,
											pos), 0);
							}

							StringBuilder fn = new StringBuilder(majorName);
							fn.append(" (").append(++serial).append(")").append(
									extName);
							file.setRawfilename(fn.toString());

							tlog.debug(req.getUuid() + "New file name is " + fn.toString());
							
							try {
								// The display name is re-encoded from the new raw name, explicitly
								// as UTF-8, so the two stay consistent.
								String display = Base64.encodeToBase64String(file.getRawfilename(), "utf-8");
								file.setDisplay(display);
							} catch (UnsupportedEncodingException e) {
								msg = "Convert new rawFileName to base64 fail:" + e.getMessage();
								tlog.debug(req.getUuid() + msg);
								throw new APIException(999, msg);
							}
						}

					} catch (SQLException e) {
						msg = "Check file name is existed error:"
								+ e.getMessage();
						tlog.debug(req.getUuid() + msg);
						throw new APIException(999, msg);
					}
				}

				String lastWriteTime = null;
				
				// Insert user file table
				file.setLocation1(fo.getLocation1());
				// The record takes both stored locations and the stored size from the output
				// stream; version is reset to 1 and checksum and CSID are cleared, and an
				// overwrite sets the version again below.
				file.setLocation2(fo.getLocation2());
				file.setFilesize(fo.getFileSize());
				file.setFileextension(null);
				file.setIsinfected(fo.isInfected() ? 1 : 0);
				file.setVersion(1);
				file.setVirusPatternFileVersion(req.getVirusPatternFileVersion());
				// Uses the stored size, so an empty file still counts as one trunk.
				file.setTotalTrunk(getTotalTrunk(fo.getFileSize()));
				file.setChecksum(null);
				file.setCSID(null);
				
				// A blank attribute is replaced by a generated one before parsing, so the sync
				// time, machine name and finfo fields always come from some attribute string.
				if( file.getAttribute() == null || file.getAttribute().trim().length() == 0 )
					file.setAttribute(FileTools.makeFileAttribute());
				
				AttributeExtractFields attr = AttributeAnalyze
						.parseAttribute(file.getAttribute());

				file.setTimeForSyncCheck(attr.getTimeforsynccheck());
				file.setMachineName(attr.getMachinename());
				file.setfInfo(attr.getFinfo());
							
				lastWriteTime = FileTools.fetchLastWriteTime(file.getAttribute());
				if (lastWriteTime != null) {
					Long lastTime = null;
					try {
						// An unparsable last write time is logged and replaced by the current time
						// in seconds.
						lastTime = Long.parseLong(lastWriteTime);
					} catch (NumberFormatException nfe) {
						mes.delete(0, mes.length());
						mes.append(req.getUuid()).append("Converting LastAccessTime (")
							.append(lastWriteTime).append(") error:")
							.append(nfe.getMessage());
						
						tlog.error(mes.toString(), nfe);
						
						lastTime = FileTools.fetchNowInSecond();
					}
					
					// Milliseconds are converted to seconds
					if (lastTime.toString().length() >= 13) {
						// A value of 13 or more digits is taken as milliseconds, so 1234567890123
						// becomes 1234567890.
						lastTime = lastTime / 1000;
					}
					
					file.setLastChangeTime(lastTime);
				} else {
					// Without a last write time both the record time and the last change time come
					// from the current GMT time; with one, the record time is left as given.
					Calendar cal = Calendar.getInstance(TimeZone .getTimeZone("GMT"));
					long now = cal.getTimeInMillis() / 1000;
					file.setTime(cal.getTime());
					file.setLastChangeTime(now);
				}
				
				Connection conn = null;
				try {
					try {
						conn = ConnectionUtil.getConnection();
						// With auto-commit off, the tree size update, the old version row and the
						// file row are committed together at the end or not at all.
						conn.setAutoCommit(false);
					} catch (SQLException e) {
						mes.delete(0, mes.length());
						mes.append(req.getUuid());
						mes.append("Get db connection error:").append(
								e.getMessage());
						throw new SQLException(mes.toString(), e);
					}
			
					// Up to three attempts; the third failure rolls back and throws 999, which the
					// outer handler turns into deleting the stored files.
					for (int i=0; i<3; i++) {
						try {
							// Queue update of folder tree size and user quota
							UpdateTreeSizeAndQuotaModel treesize = new UpdateTreeSizeAndQuotaModel();
							treesize.setAccount(file.getAccount());
							treesize.setFolderid(file.getParent());
							BaseUpdateTreeSizeAndQuotaModelDAO.getInstance().insert(conn, treesize);
							break;
						} catch (SQLException se) {
							mes.delete(0, mes.length());
							if (i < 2) {
								mes.append(req.getUuid()).append("Update folder size and user quota error:").append(se.getMessage());
								mes.append(", retry ").append(i+1);

								tlog.error(mes.toString(), se);								
								continue;
							} else {
								try {
									conn.rollback();
								} catch (SQLException e) {
									tlog.error("Rollback fail:" + e.getMessage());
								}
								
								mes.append(req.getUuid())
										.append("Update folder size and user quota error:")
										.append(se.getMessage());
								tlog.error(mes.toString());
								throw new APIException(999, mes.toString(), se);
							}
						}
					}				
					
					// Falls back to the root id found during the folder check, or to the pseudo
					// folder id itself.
					if (file.getRootFolderId() == null && rootFolderId != null)
						file.setRootFolderId(rootFolderId);
					
					ScanResult privacyScanResult = fo.getPrivacyScanResult();
					// Only a scan that is not clean sets the flag, to 1 when its percent exceeds
					// the feature's Threshold, else 0; for example threshold 0.5 and percent 0.7
					// give 1. A parse failure is only logged and leaves the flag unchanged.
					if( fPrivacyScan!=null && privacyScanResult!=null && !privacyScanResult.isClean() ) {
						Properties prop = privacyScanResult.getProperties();
						try {
							float threshold = Float.parseFloat(fPrivacyScan.getProperty("Threshold"));
							float percent = Float.parseFloat(prop.getProperty("percent"));
							file.setPrivacyNorms(percent > threshold ? 1 : 0 );
						} catch(Exception e) {
							log.warn("error on parse privacyScanResult",e);
						}
					}
					
					// The counter advances only in the catch block, so success breaks out and at
					// most three attempts are made.
					for (int i=0; i<3; ) {
						try {
							// A positive file id means overwrite: the previous content and
							// metadata are saved as a diff trunk row, and the new version is one
							// higher, so old version 2 gives a saved row of version 2 and a record
							// of version 3.
							if (file.getFileid() > 0) {
								fileId = file.getFileid();
								
								UserFileTable oldfile = UserFileTableDAO.GetUserFileByFileId(fileId, conn);
								
								// Keep the previous content as an older version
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
								
								oldver.insert(conn);
								
								tlog.debug(req.getUuid() + "oldver.insert()");
								
								file.setVersion(oldfile.getVersion()+1);
								
								tlog.debug(req.getUuid() + "Update existence file information");
								int iAffected = UserFileTableDAO.updateUserFileEx(file, conn, false, true);
								tlog.info(req.getUuid() + "Update existence file information OK, Affected Record:" + iAffected);
								
							} else {
								tlog.debug(req.getUuid() + "Insert new file information");
								
								// The generated id is stored in the record, which is how the
								// response reports it.
								file.setFileid(UserFileTableDAO.insertUserFile(file,conn));

								tlog.info(req.getUuid() + "Insert new file information OK: FileId=" + file.getFileid());
							}
							break;
						} catch (SQLException e) {
							tlog.error(e);
							mes.delete(0, mes.length());
							
							if (i < 2) {
								mes.append(req.getUuid());
								mes.append("Insert UserFileTable error:").append(e.getMessage());
								mes.append(", retry ").append(i+1);

								tlog.error(mes.toString(), e);								
								
								i++;
								continue;
							} else {
								try {
									conn.rollback();
								} catch (SQLException e1) {
									tlog.error(req.getUuid() + "Rollback fail:" + e1.getMessage());
								}
								
								mes.append(req.getUuid());
								mes.append("Insert UserFileTable error:").append(e.getMessage());
								
								tlog.error(mes.toString(), e);
								throw new APIException(999, mes.toString());
							}
						}
					}		
					
					// Privacy data is stored only after the commit, so it is written outside the
					// transaction.
					conn.commit();
					
					if (privacyScanResult != null) {
						PrivacyUtils.storePrivacyData(fPrivacyScan, file, privacyScanResult);
					}
					
					return new FileUploadResponse(0, file);
				} catch (SQLException e1) {
					tlog.error(e1);
					throw new APIException(999, e1.getMessage(), e1);
				} finally {
					// Auto-commit is restored before the connection is closed, on success and
					// failure alike.
					if (conn != null) {
						try {
							conn.setAutoCommit(true);
							DBUtils.close(conn);
						} catch (SQLException e1) {
							mes.delete(0, mes.length());
							mes.append(req.getUuid());
							mes.append("Close db connection error:").append(e1.getMessage());
							tlog.error(mes.toString(), e1);
						}
					}					
				}
			} catch (APIException e) {				
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation1());
				removeTempFile(fo.getLocation1());
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation1() + " OK");
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation2());
				removeTempFile(fo.getLocation2());
				tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation2() + " OK");
				throw e;
			}
		} else {
			// A failed output is reported as a 999 response carrying the record, not as an
			// exception.
			tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation1());
			removeTempFile(fo.getLocation1());
			tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation1() + " OK");
			tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation2());
			removeTempFile(fo.getLocation2());
			tlog.debug(req.getUuid() + "Removeing temporary file " + fo.getLocation2() + " OK");
			tlog.error(req.getUuid() + "File Upload Fail");
			
			return new FileUploadResponse(999, file);
		}
	}

	/** Closes the upload without moving it and deletes both of its copies. */
	private void discardUpload(AmosFileOutputStream fo) {
		try {
			fo.close(false);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("Close output fail", e);
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error("Close output fail", e);
		}
		removeTempFile(fo.getLocation1());
		removeTempFile(fo.getLocation2());
	}

	/**
	 * Returns whether File.delete removed the path; the callers in this class do not check the
	 * result.
	 */
	public static boolean removeTempFile(String tmpFile) {
		File file = new File(tmpFile);
		boolean bRet = file.delete();
		return bRet;
	}

	/**
	 * Rounds the size up to whole trunks with a minimum of one: with trunk size T, size 0 gives 1,
	 * size T gives 1 and size T+1 gives 2.
	 */
	public static int getTotalTrunk(long filesize) {
		int totalTrunk = (int) (filesize / FileRelayAPIConfig.UPLOAD_TRUNK_SIZE);
		if (filesize % FileRelayAPIConfig.UPLOAD_TRUNK_SIZE > 0) {
			totalTrunk += 1;
		}
		if (totalTrunk == 0) {
			totalTrunk = 1;
		}
		return totalTrunk;
	}

	/**
	 * Delegates to the PseudoFolderDAO singleton; run calls it for each of several checks instead
	 * of caching the answer.
	 */
	public static boolean IsPseudoFolder(long folderId) {
		PseudoFolderDAO pseudoFolder = PseudoFolderDAO.getInstance();
		return pseudoFolder.IsPseudoFolder(folderId);
	}

	/**
	 * Returns null when access is allowed and a denial message when the state has bit 8 or bit 32
	 * set; for example state 40 is denied and state 4 returns null. A database error becomes
	 * status 999.
	 */
	public static String checkUserAccessRight(long account, int serviceId) throws APIException {
		StringBuilder mes = new StringBuilder();
		String msg = null;

		try {
			AccountServiceState accountState = AccountServiceStateDAO.getAccountStateByAccountService(account, serviceId);
			if ((accountState.getState() & 8) == 8
					|| (accountState.getState() & 32) == 32) {

				mes.append("Acess deny");
				mes.append(" (User State:").append(accountState.getState())
						.append(")");

				msg = mes.toString();
			}
			
			return msg;
		} catch (SQLException e) {
			mes.append("Fetch account state error:").append(e.getMessage());
			
			throw new APIException(999, mes.toString());
		}
	}

	/**
	 * Holds either a stream or an image, chosen by constructor; options such as scan, rename,
	 * bandwidth, package and uuid are set afterwards and read by run.
	 */
	public static class FileUploadRequest {
		private UserFileTable _userfile;

		private InputStream _in;

		/**
		 * Read only when the image constructor was used.
		 */
		private BufferedImage _bin;

		private int _serviceId;

		private String _relayId;
		
		private String _virusPatternFileVersion;

		private boolean _virusScanEnable = false;

		private boolean _isImage = false;

		private boolean _isBackup = false;

		private boolean _autoRename = false;
		
		/**
		 * Zero or less means no per-request limit; a positive value drives a SpeedLimitCondition
		 * unless the package feature's limit applies.
		 */
		private long _uploadBandwidth = 0;

		private int _packageId;
		
		private String sid;

		// Prefix for log messages
		private String _uuid = "";

		/**
		 * Defaults to a non-backup upload.
		 */
		public FileUploadRequest(UserFileTable userfile, InputStream in,
				int serviceId, String relayId) {
			this(userfile, in, serviceId, relayId, false);
		}

		public FileUploadRequest(UserFileTable userfile, InputStream in,
				int serviceId, String relayId, boolean isbackup) {
			_userfile = userfile;
			_in = in;
			_serviceId = serviceId;
			_relayId = relayId;
			_isBackup = isbackup;
		}

		/**
		 * Leaves the stream null and marks the request as an image, so run never reads a stream
		 * for it.
		 */
		public FileUploadRequest(UserFileTable userfile, BufferedImage bin,
				int serviceId, String relayId) {
			_userfile = userfile;
			_bin = bin;
			_serviceId = serviceId;
			_relayId = relayId;
			_isImage = true;
		}

		public UserFileTable getUserFile() {
			return _userfile;
		}

		public InputStream getInputStream() {
			return _in;
		}

		public boolean IsImage() {
			return _isImage;
		}

		public BufferedImage getBufferedImage() {
			return _bin;
		}

		public int getServiceId() {
			return _serviceId;
		}

		public String getRelayId() {
			return _relayId;
		}

		public String getVirusPatternFileVersion() {
			return _virusPatternFileVersion;
		}

		public void setVirusPatternFileVersion(String patternVer) {
			_virusPatternFileVersion = patternVer;
		}

		public boolean isVirusScanEnable() {
			return _virusScanEnable;
		}

		public void setVirusScanEnable(boolean scanEnable) {
			_virusScanEnable = scanEnable;
		}

		public boolean IsBackup() {
			return _isBackup;
		}

		/**
		 * Setter with the same name as the getter, taking the new flag.
		 */
		public void IsBackup(boolean backup) {
			_isBackup = backup;
		}

		public String getUuid() {
			return _uuid;
		}

		public void setUuid(String _uuid) {
			this._uuid = _uuid;
		}

		public boolean isAutoRename() {
			return _autoRename;
		}

		public void setAutoRename(boolean rename) {
			this._autoRename = rename;
		}

		public long getUploadBandwidth() {
			return _uploadBandwidth;
		}

		public void setUploadBandwidth(long uploadBandwidth) {
			_uploadBandwidth = uploadBandwidth;
		}

		public int getPackageId() {
			return _packageId;
		}

		public void setPackageId(int packageId) {
			_packageId = packageId;
		}

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}
				
	}

	/**
	 * Status starts at 999 and file id at -999; the message-only constructor keeps that id and
	 * leaves the record and name null.
	 */
	public static class FileUploadResponse {

		private int _status = 999;

		private long _fileId = -999;

		private UserFileTable _file = null;

		private String _fileName = null;

		private String _message = null;

		public FileUploadResponse(int status, UserFileTable file) {
			this(status, null, file);
		}

		/**
		 * The record must be non-null, since its id and raw name are read here.
		 */
		public FileUploadResponse(int status, String message, UserFileTable file) {
			this._status = status;
			this._fileId = file.getFileid();
			this._fileName = file.getRawfilename();
			this._message = message;
			this._file = file;
		}

		public FileUploadResponse(int status, String message) {
			this._status = status;
			this._message = message;
		}

		public UserFileTable getFile() {
			return _file;
		}

		public int getStatus() {
			return _status;
		}

		public long getFileId() {
			return _fileId;
		}

		public String getFileName() {
			return _fileName;
		}

		public String getMessage() {
			return _message;
		}
	}
}
