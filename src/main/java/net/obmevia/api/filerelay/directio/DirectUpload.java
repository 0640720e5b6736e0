/*
 * Accepts a multipart file upload, checks it against the caller's package limits, quota and access
 * rights, and streams the file part straight into a FileUpload job. The request must already carry
 * the webrelay.UUID, webrelay.SID, webrelay.AccountInfo and webrelay.PackageInfo attributes. Form
 * fields are collected as they stream past, and all work happens when a file part arrives, so
 * fields placed after the file are not used for it. Every failure path first writes a
 * DirectUploadResponse, either redirected to the "u" URL or written directly, and then throws
 * APIException. That exception ends up stored as the "key.apiexception" request attribute instead
 * of escaping the servlet.
 */
package net.obmevia.api.filerelay.directio;

import com.brireria.cloud.pearl.Event;
import com.brireria.cloud.pearl.EventEnqueuer;
import com.brireria.cloud.pearl.EventProxy;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.brireria.event.NewFsEntryEventData;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.utils.InetRange;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.log.ActionType;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.RelayAPIConfig;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.binaryio.WebGroupAwareEntryManager;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.filerelay.utils.SidProgkeyAuthorizer;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.PseudoFolderDAO;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.UserActionLogDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserQuotaTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.UserActionLogModel;
import net.obmevia.dao.omnistore.modal.UserCapacityAndQuotaModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Handles one upload per request inside service(); all per-request state lives in local variables,
 * so the only shared members are constants and the logger.
 */
public class DirectUpload extends HttpServlet {
	/**
	 * Only the integer value 1 turns on group-aware mode; a missing, blank or non-numeric value
	 * leaves it off.
	 */
	public static final String PARAM_IS_GROUPAWARE = "igw";
	/**
	 * Kept verbatim and only handed to SidProgkeyAuthorizer; the request log prints it as "***"
	 * when present.
	 */
	public static final String PARAM_AUTHORIZATION = "atrz";
	/**
	 * This parameter SID is used only for device verification, separate from the webrelay.SID
	 * attribute that drives limits and is stored on the file.
	 */
	public static final String PARAM_SID = "dis";
	
	private static Logger log = Logger.getLogger(DirectUpload.class);
	/**
	 * The same service id is passed to both the access-right check and the FileUploadRequest.
	 */
	private static final int SERVICEID = 1;
	
	/**
	 * Overrides service(), so every HTTP method reaches this code; a non-multipart request returns
	 * without writing anything.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
		throws ServletException, IOException {		
		// Read from system variables on every request, so a changed value takes effect on the next
		// upload; null or empty falls back to "1.x".
		String VIRUS_PATTERN_FILE_VERSION = SystemVariablesDAO.getInstance().getValue("virus_pattern_file_version");
		if(VIRUS_PATTERN_FILE_VERSION == null || VIRUS_PATTERN_FILE_VERSION.isEmpty()) {
			VIRUS_PATTERN_FILE_VERSION = "1.x";
		}
		// Only the stored value 1 enables this flag; a missing or non-numeric value parses as 0.
		// It decides limiting only where the package's own max size is used.
		final boolean ENABLE_UPLOAD_LIMITED = NumberUtils.toInt(SystemVariablesDAO.getInstance().getValue("UPLOAD_SINGLE_FILESIZE_ENABLE"), 0) == 1;
		
		// The trailing ", " lets the id be prefixed directly to log messages; without the
		// attribute the prefix is empty.
		String uuid = req.getAttribute("webrelay.UUID") != null ?
					  (String)req.getAttribute("webrelay.UUID") + ", " : "";
		ThreadLocalLogger.getInstance().init(log, uuid);
		log.info(uuid+"Direct Upload Start");
		
		// Must run before any parameter is read, or query parameters may be decoded with another
		// charset.
		req.setCharacterEncoding("UTF-8");
	    HttpSession session = req.getSession();
	    // The session lives at least 300 seconds idle, and it holds the progress listener
	    // registered below.
	    session.setMaxInactiveInterval(300);
	    // One listener per request; it is attached to the parser and later published in the
	    // session under the client's progress id.
	    FileUploadListener listener = new FileUploadListener(FileRelayAPIConfig.CONSTANT_SIZE_MEGABYTES);
	    // The init parameter key is the servlet name plus ".progress_debug"; Boolean.parseBoolean
	    // gives false when it is absent.
	    listener.setDebug(Boolean.parseBoolean(getServletContext().getInitParameter(getServletName()+".progress_debug")));
	    boolean isGroupAware = false;
	    String authorization = null, paramSid;
	    paramSid = req.getParameter(PARAM_SID);
	    if(req.getParameter(PARAM_IS_GROUPAWARE) != null) {
	    	isGroupAware = NumberUtils.toInt(req.getParameter(PARAM_IS_GROUPAWARE).trim(), 0) == 1;
	    }
	    if(req.getParameter(PARAM_AUTHORIZATION) != null) {
	    	authorization = req.getParameter(PARAM_AUTHORIZATION);
	    }
		
		if(ServletFileUpload.isMultipartContent(req)) {
			// May be null; that is only noticed when a file part arrives, which then fails with
			// 999.
			AccountInfo aInfo = (AccountInfo)req.getAttribute("webrelay.AccountInfo");
			
			// -1 marks an unset folder or file id; any fileId of 0 or less is treated as a new
			// file further down.
			long folderId = -1;
			String tmpFolderId = null;
			String folderDisplay = null;
			String panelId = null;
			String responseURL = null;
			String progressId = null;
			long fileId = -1;
			String attribute = null;
			String computerSeq = null;
			int intEncrypted = 0;
			boolean bAutoRename = false;
			boolean isAutoVersion = false;
			Long fileSize = null;
			String display = null;
			String rawName = null;
			boolean isBackupService = false;
			// These defaults come from global config, and the SID branches below may override
			// both.
			boolean isFileSizeLimited = FileRelayAPIConfig.FILESIZE_LIMIT_ENABLE;
			long maxFileSize = FileRelayAPIConfig.UPLOAD_MAX_FILESIZE;
			// Stays 0 for privileged hosts or when no package info exists, and is passed on
			// unchanged to the upload request.
			long uploadBandwidth = 0;
			String SID = (String)req.getAttribute("webrelay.SID");
			// Check both Bandwidth and UploadMaxSize
			UserServiceQuota packageInfo = (UserServiceQuota)req.getAttribute("webrelay.PackageInfo");
			
			// 按 remoteAddr (the IP address of the client or last proxy that sent the request)
			// 計算有沒有要加頻寬或是取消頻寬限制
			InetRange inetRange = InetRange.getInetRange("privilegedbandwidthsite.host");
			boolean isnotprivilegedbandwidthsite_host = ! inetRange.contains_ip(req.getRemoteAddr());
			
			log.info(uuid+" isnotprivilegedbandwidthsite_host="+isnotprivilegedbandwidthsite_host);
			
			// For these two SIDs with the global limit on, the larger of global and package max
			// wins and the limit flag stays global. For example, global 100 with package 500 gives
			// 500, and global 100 with package 50 gives 100.
			if("10014".equals(SID) || "10015".equals(SID)) {
				if(packageInfo != null) {
					if(isnotprivilegedbandwidthsite_host) {
						// Package bandwidth is scaled by 128, e.g. a package value of 8 yields
						// 1024.
						uploadBandwidth = packageInfo.getUploadBandWidth()*128;
					}

					if(FileRelayAPIConfig.FILESIZE_LIMIT_ENABLE) {
						maxFileSize = Math.max(FileRelayAPIConfig.UPLOAD_MAX_FILESIZE, packageInfo.getMaxFileSize());
					} else {
						maxFileSize = packageInfo.getMaxFileSize();
						// With the global limit off, limiting needs both a positive package max
						// and the system flag; a package max of 0 disables it.
						isFileSizeLimited = (maxFileSize > 0) && ENABLE_UPLOAD_LIMITED;
					}
				}
			} else {
				// Other SIDs always take the package max; with no package info, uploads are
				// unlimited whatever the global flag says.
				if(packageInfo != null) {
					if(isnotprivilegedbandwidthsite_host) {
						uploadBandwidth = packageInfo.getUploadBandWidth()*128;
					}

					maxFileSize = packageInfo.getMaxFileSize();
					isFileSizeLimited = (maxFileSize > 0) && ENABLE_UPLOAD_LIMITED;
				} else {
					isFileSizeLimited = false;
				}
			}
			
			log.info(StringUtils.objcat(new Object[]{uuid, " SID:", SID, 
					", FileSizeLimited:", isFileSizeLimited,
					", MaxFileSize:", maxFileSize,
					", Bandwidth:", uploadBandwidth}));
			
			// Get Parameters
			ServletFileUpload upload = new ServletFileUpload();
			// Lets non-ASCII file names in part headers decode correctly.
			upload.setHeaderEncoding("UTF-8");
			if(isFileSizeLimited) {
				// The parser then enforces the limit on the bytes actually streamed, independent
				// of the size the client declares in "fs".
				upload.setFileSizeMax(maxFileSize);
			}
		    upload.setProgressListener(listener);
		    
			// The outer try only records an APIException on the request; the inner one turns
			// anything else into a 999 response first.
			try {
				try {
					// Streaming iteration: items arrive in body order, and each item's stream is
					// only readable until next() is called.
					FileItemIterator iter = upload.getItemIterator(req);
					// Every file part in the body runs the full pipeline with whatever field
					// values are current at that point.
					while(iter.hasNext()) {
						FileItemStream item = iter.next();
						String fieldName = item.getFieldName();
						// For a file part this stream goes to FileUploadRequest as is, so the file
						// content is never buffered in this method.
						InputStream is = item.openStream();

						if(item.isFormField()) {
							String value = Streams.asString(is, "UTF-8");
							// Field names match case-insensitively, except "av", which must be
							// exactly lowercase.
							if(fieldName.equalsIgnoreCase("pa")) {
								tmpFolderId = value;
							} else if(fieldName.equalsIgnoreCase("d")) {
								folderDisplay = value;
							} else if(fieldName.equalsIgnoreCase("p")) {
								panelId = value;
							} else if(fieldName.equalsIgnoreCase("u")) {
								if(value.trim().length()>0)
									responseURL = value;
							} else if(fieldName.equalsIgnoreCase("pr")) {
								progressId = value;
							} else if(fieldName.equalsIgnoreCase("fi")) {
								fileId = NumberUtils.toLong(value, -1);
							} else if(fieldName.equalsIgnoreCase("at")) {
								// A malformed percent escape makes URLDecoder throw
								// IllegalArgumentException, which reaches the general handler as a
								// 999 error.
								attribute = URLDecoder.decode(value, "UTF-8");
							} else if(fieldName.equalsIgnoreCase("cq")) {
								if(value.trim().length()>0)
									computerSeq = value.trim();
							} else if(fieldName.equalsIgnoreCase("en")) {
								intEncrypted = NumberUtils.toInt(value.trim(), 0);
							} else if(fieldName.equalsIgnoreCase("ar")) {
								bAutoRename = StringUtils.toBoolean(value, false);
							} else if(fieldName.equalsIgnoreCase("fs")) {
								// A non-numeric "fs" leaves fileSize null, which skips the
								// declared-size precheck and passes null into the group quota
								// check.
								try {
									fileSize = Long.valueOf(value);
								} catch(NumberFormatException nfe) {
								}
							} else if(fieldName.equalsIgnoreCase("rn")) {
								// Only URL-decoded here; the Base64 step happens once the file
								// part arrives.
								display = value;
								try {
									display = URLDecoder.decode(display, "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
							} else if(fieldName.equals("av")) {
								isAutoVersion = StringUtils.toBoolean(value, false);
							}
						} else {
							
							// Query parameters are used only when no "pa" field came before the
							// file part. Here "at" is not URL-decoded, "ar" must be the integer 1,
							// and "rn" is trimmed.
							if(tmpFolderId == null) {
								if(req.getParameter("pa") != null)
									tmpFolderId = req.getParameter("pa");
								if(req.getParameter("d") != null)
									folderDisplay = req.getParameter("d");
								if(req.getParameter("p") != null)
									panelId = req.getParameter("p");
								if(req.getParameter("u") != null)
									responseURL = req.getParameter("u");
								if(req.getParameter("pr") != null)
									progressId = req.getParameter("pr");
								if(req.getParameter("fi") != null)
									fileId = NumberUtils.toLong(req.getParameter("fi"), -1);
								if(req.getParameter("at") != null)
									attribute = req.getParameter("at");
								if(req.getParameter("cq") != null)
									computerSeq = req.getParameter("cq").trim();
								if(req.getParameter("en") != null)
									intEncrypted = NumberUtils.toInt(req.getParameter("en").trim(), 0);
								if(req.getParameter("ar") != null)
									bAutoRename = NumberUtils.toInt(req.getParameter("ar").trim(), 0) == 1;
								if(req.getParameter("fs") != null) {
									try {
										fileSize = Long.valueOf(req.getParameter("fs"));
									} catch(NumberFormatException nfe) {
									}
								}
								if(req.getParameter("rn") != null)
									display = req.getParameter("rn").trim();
								if(req.getParameter("av") != null)
									isAutoVersion = StringUtils.toBoolean(req.getParameter("av"), false);
							}
							
							StringBuilder str = new StringBuilder();
							str.append(uuid);
							str.append(" Parent:").append(tmpFolderId);
							str.append(", FileId:").append(fileId);
							str.append(", FolderDisplay:").append(folderDisplay);
							str.append(", Display:").append(display);
							str.append(", Attribute:").append(attribute);
							str.append(", FileSize:").append(fileSize);
							str.append(", PanelId:").append(panelId);
							str.append(", ProgressId:").append(progressId);
							str.append(", ResponseURL:").append(responseURL);
							str.append(", ComputerSeq:").append(computerSeq);
							str.append(", IsEncrypted:").append(intEncrypted);
							str.append(", AutoRename:").append(bAutoRename);
							str.append(", isGroupAware:").append(isGroupAware);
							// The authorization value is never logged; only whether it was
							// present.
							str.append(", authorization:").append(authorization != null ? "***" : null);
							log.info(str.toString());
							
							// Decode client file name parameter
							if(display != null && display.trim().length()>0) {
								try {
									// rawName is the Base64 decoding of "rn" as UTF-8 and replaces
									// the part's own file name. display keeps the encoded text
									// that is stored as Display.
									rawName = new String(Base64.decode(display), "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
							}
							
							// Check user file size quota has exceed limits
							if(isFileSizeLimited && fileSize != null && fileSize > maxFileSize) {
								int errCode = 221;
								log.error(uuid+" File size has exceed limits. filesize:"+fileSize);
								DirectUploadResponse response = new DirectUploadResponse(rsp, errCode, tmpFolderId, panelId, folderDisplay);
								response.setUuid(uuid);
								if(responseURL != null) 
									response.sendResponse(responseURL);
								else
									response.sendResponse(rsp, null);
								// The response has already been written, so the catch-all below
								// rethrows APIException without sending a second one.
								throw new APIException(errCode, " File size has exceed limits. filesize:"+fileSize);
							}
							
							// Full backup service: new files only
							isBackupService = (computerSeq != null && computerSeq.length()>0);
							
							// save in session attribute bean...
							String sessionKey = "PROGRESS_"+ progressId;
							// Key is "PROGRESS_" plus the progress id, so a missing id gives
							// "PROGRESS_null"; a second upload in the same session with the same
							// id replaces the listener.
							session.setAttribute(sessionKey, listener);
							log.info(uuid+" sessionkey:"+sessionKey);
							
							// Parent Folder
							try {
								// A null or non-numeric "pa" throws NumberFormatException,
								// answered with code 3 and no folder details.
								folderId = Long.valueOf(tmpFolderId);
							} catch(NumberFormatException nfe) {
								// Not allowed to upload to a system folder
								String errMsg = "Can not upload file to system folder:"+tmpFolderId;
								log.error(uuid+errMsg);
								DirectUploadResponse response = new DirectUploadResponse(rsp, 3);
								response.setUuid(uuid);
								if(responseURL != null) 
									response.sendResponse(responseURL);
								else
									response.sendResponse(rsp, null);
								throw new APIException(3, errMsg, nfe);
							}
							
							// Original File Name
							File file = new File(item.getName());
							String rawFileName = (rawName == null) ? file.getName() : rawName;
							
							if(aInfo != null) { 
								log.info(StringUtils.objcat(new Object[]{uuid, " Account:", aInfo.getAccount()}));
								// uploaderId keeps the authenticated account even after aInfo is
								// switched to the folder owner in group-aware mode.
								long uploaderId = aInfo.getAccount();
								boolean IsReused = false;
								// Only check version file, need check file exists
								if(isAutoVersion) {
									if(PseudoFolderDAO.getInstance().IsPseudoFolder(folderId)) {
										/** 此資料夾是虛擬資料夾，Account 必須有值 **/
										fileId = UserFileTableDAO.getFileIdByAccountAndFolderAndRawFileName(aInfo.getAccount(), folderId, rawFileName);
									} else {
										fileId = UserFileTableDAO.getFileIdByFolderAndRawFileName(folderId, rawFileName);
									}
								}
								
								// Null without package info; group-aware uploads into another
								// owner's folder use that owner's storage type instead.
								Integer storageType = (packageInfo != null) ? packageInfo.getStorageType() : null;
								// Defaults to the target folder and becomes the top ancestor when
								// uploading into someone else's shared folder.
								long groupAwareRoot = folderId;
								if(isGroupAware) {                                         	
									// Authentication
									try {
										// Check Device ID
			            	            if(RelayAPIConfig.SKIPSIDPROGKEYCHECK == false) {
										    SidProgkeyAuthorizer sidKeyChecker = new SidProgkeyAuthorizer();
										    sidKeyChecker.identityVerify(
										    		new HttpRequestWrapper(req), 
										    		paramSid, 
										    		authorization, 
										    		aInfo.getUserid());
			            	            }
										
									    GroupAwareEntryManager.GroupAwareAccessibility acl = null;
									    // An update check runs against the existing file and a
									    // create check against the folder; either may throw
									    // APIException.
									    if(fileId > 0) {
									    	acl = WebGroupAwareEntryManager.getInstance().getGroupFileUpdateACL(uploaderId, fileId);
									    } else {
									    	acl = WebGroupAwareEntryManager.getInstance().getGroupFolderCreateACL(uploaderId, folderId);
									    }
									    
									    // For a foreign owner, the last ancestor is the root whose
									    // quota is checked, e.g. ancestors [12, 7, 3] give root 3.
									    // aInfo then becomes the owner, so file lookup, access
									    // right and quota below apply to the owner's account.
									    if(acl.getOwnerAccount() != uploaderId) {
									    	storageType = WebAccountInfoManager.getInstance().getStorageTypeByAccount(acl.getOwnerAccount());
									    	List<Long> ancestors = acl.getAncestors();
									    	if(!ancestors.isEmpty()) {
									    		groupAwareRoot = ancestors.get(ancestors.size()-1);
									    	}
									    	WebGroupAwareEntryManager.getInstance().checkGroupAwareFolderQuota(groupAwareRoot, fileSize);
											aInfo = WebAccountInfoManager.getInstance().getAccountInfo(acl.getOwnerAccount());
											// For log message
											AccountInfo realUploader = WebAccountInfoManager.getInstance().getAccountInfo(uploaderId);
											// Records the real uploader's user id for later log
											// messages.
											req.setAttribute("webrelay.message", StringUtils.objcat(new Object[]{"Real uploader (", realUploader.getUserid(), ")"}));
									    }
									} 
									catch(APIException ae) {
										DirectUploadResponse response = new DirectUploadResponse(rsp, ae.getErrorCode(), String.valueOf(folderId), panelId, folderDisplay);
										response.setUuid(uuid);
										if(responseURL != null) 
											response.sendResponse(responseURL);
										else
											response.sendResponse(rsp, null);

										throw ae;
									}
								}

								UserFileTable userFile = null;
								// The lookup runs under aInfo, which is the owner when
								// group-aware. Only a live record (neither flag 1) is reused, and
								// backup uploads (240) or a different parent folder (218) are
								// refused.
								if(fileId > 0) {
									try {
										StringBuilder msg = new StringBuilder();
										msg.append("FileId (").append(fileId).append(") ");
										userFile = UserFileTableDAO.getUserFileByIdAndAccount(aInfo.getAccount(), fileId);
										// 若此檔案的資料已存在 Table 且有被刪除，則當做新檔上傳
										if(userFile != null) {
											if(userFile.getIsdeleted()!=1 && userFile.getIsorigdeleted()!=1) {
												if(isBackupService) {
													final String message = " Full backup couldn't replace an existed file id:" + userFile.getFileid();
													log.error(uuid+message);
													DirectUploadResponse response = new DirectUploadResponse(rsp, 240, String.valueOf(folderId), panelId, folderDisplay);
													response.setUuid(uuid);
													if(responseURL != null) 
														response.sendResponse(responseURL);
													else
														response.sendResponse(rsp, null);

													throw new APIException(240, message);
												}
												// Set before the parent check, but a mismatch
												// throws, so reuse only continues when the parent
												// matches.
												IsReused = true;
												if(userFile.getParent()!=folderId)
												{
													DirectUploadResponse response = new DirectUploadResponse(rsp, 218, String.valueOf(folderId), panelId, folderDisplay);
													response.setUuid(uuid);
													if(responseURL != null) 
														response.sendResponse(responseURL);
													else
														response.sendResponse(rsp, null);

													throw new APIException(218,
															"reuse fileid's parentid folder != request parent folderid");
												}
											} else {
												msg.append("has been deleted, upload as a new file");
												log.error(uuid+msg);
											}
										} else {
											msg.append("is not found, upload as a new file");
											log.error(uuid+msg);
										}
									} catch (SQLException e) {
										StringBuilder msg = new StringBuilder();
										msg.append("Fetch user file by Account").append(aInfo.getAccount());
										msg.append(", FileId:").append(fileId);
										msg.append(", error:").append(e.getMessage());
										log.error(uuid+msg.toString(), e);
									}
								}
								
								// Check cloud user has already removed
								String retMsg = null;
								try {
									// A non-null message means the account may not upload and is
									// answered with 226; a thrown APIException keeps its own code.
									retMsg = FileUpload.checkUserAccessRight(aInfo.getAccount(), SERVICEID);
								} catch (APIException ae) {
									log.error(uuid+ae.getMessage(), ae);
									DirectUploadResponse response = new DirectUploadResponse(rsp, ae.getErrorCode(), String.valueOf(folderId), panelId, folderDisplay);
									response.setUuid(uuid);
									if(responseURL != null) 
										response.sendResponse(responseURL);
									else
										response.sendResponse(rsp, null);
									throw ae;
								}
								if(retMsg != null) {
									int errCode = 226;
									DirectUploadResponse response = new DirectUploadResponse(rsp, errCode, String.valueOf(folderId), panelId, folderDisplay);
									response.setUuid(uuid);
									if(responseURL != null) 
										response.sendResponse(responseURL);
									else
										response.sendResponse(rsp, null);

									throw new APIException(errCode, retMsg);
								}
								// Check user total capacity has exceed limit
								UserCapacityAndQuotaModal userQuota = null;
								try {
									// A failure reading capacity is answered with 999, since the
									// capacity check cannot be done without it.
									userQuota = UserQuotaTableDAO.getUserCapacityAndUsedQuota(aInfo.getAccount());
								} catch (SQLException e1) {
									String message = "Check user used quota error userid:" + aInfo.getAccount();
									log.error(uuid+message);
									DirectUploadResponse response = new DirectUploadResponse(rsp, 999, String.valueOf(folderId), panelId, folderDisplay);
									response.setUuid(uuid);
									if(responseURL != null) 
										response.sendResponse(responseURL);
									else
										response.sendResponse(rsp, null);

									throw new APIException(999, message, e1);
								}
								// Check Package Attributes fourth char eq 1
								String pkgattrs = PackageAttrDAO.getInstance().getPackageAttrs(userQuota.getPackageId());
								// Either condition admits the upload. For example, attrs "0001"
								// passes even when used equals capacity, while attrs "000" is too
								// short, so used 10 against capacity 10 fails with 224.
								if( (pkgattrs != null && pkgattrs.length() >= 4 && pkgattrs.charAt(3) == '1') || (userQuota.getUsedQuota()<userQuota.getPackageCapacity())) {
									
									// A new record takes the folder, the encoded display name, the
									// decoded raw name and the encryption and backup flags; a
									// reused record keeps its own.
									if(! IsReused) {
										userFile = new UserFileTable();
										userFile.setSID(SID);
										userFile.setAccount(aInfo.getAccount());
										userFile.setParent(folderId);
										if(display != null) {
											userFile.setDisplay(display);
										}
										userFile.setRawfilename(rawFileName);
										userFile.setFileextension(null);
										userFile.setIsencrypted(intEncrypted);
										userFile.setIsbackup(isBackupService ? 1:0);
									}
									
									// Applied to both new and reused records. The contributor
									// comes from the request attribute, so it stays the
									// authenticated account even after aInfo changes, and a blank
									// attribute is replaced by a generated one.
									if(userFile != null) {
										userFile.setStatus(0);
										userFile.setUploadIP(req.getRemoteAddr());
										userFile.setContributorAccount(((AccountInfo)req.getAttribute("webrelay.AccountInfo")).getAccount());
										if(attribute != null && attribute.trim().length()>0)
											userFile.setAttribute(attribute);
										else
											userFile.setAttribute(FileTools.makeFileAttribute());
									}
									
									// The part's stream is consumed inside run(), while the
									// iterator is still positioned on this item.
									FileUpload.FileUploadRequest fureq = new FileUpload.FileUploadRequest(userFile, is, SERVICEID, FileRelayAPIConfig.RELAY_ID, isBackupService);
									fureq.setVirusPatternFileVersion(VIRUS_PATTERN_FILE_VERSION);
									fureq.setVirusScanEnable(FileRelayAPIConfig.VIRUS_SCAN_ENABLE);
									fureq.setAutoRename(bAutoRename);
									fureq.setUuid(uuid);
									fureq.setUploadBandwidth(uploadBandwidth);
									fureq.setPackageId(userQuota.getPackageId());
									fureq.setSid(SID);
									FileUpload fileUpload = new FileUpload(fureq, getServletContext(), storageType);
									FileUpload.FileUploadResponse fursp = null;
									try {
										Long grpAwareRoot = null;
										if(isGroupAware) {
											// This re-checks with the folder create ACL even for
											// updates; for a foreign owner the file is charged to
											// the owner and the group root is passed on.
											GroupAwareEntryManager.GroupAwareAccessibility acl = WebGroupAwareEntryManager.getInstance().getGroupFolderCreateACL(uploaderId, folderId);
											if(acl != null && acl.getOwnerAccount() != uploaderId) {
												grpAwareRoot = new Long(groupAwareRoot);
												userFile.setAccount(acl.getOwnerAccount());
											}
										}
										
										// run() gets an upper bound only when limiting is on; null
										// means no bound.
										Long fileSizeUpperBound = (isFileSizeLimited)? new Long(maxFileSize) : null;
									    fursp = fileUpload.run(grpAwareRoot, fileSizeUpperBound);
									} catch (APIException e) {
										log.error(uuid+e.getMessage(), e);
										DirectUploadResponse response = new DirectUploadResponse(rsp, e.getErrorCode(), String.valueOf(folderId), panelId, folderDisplay);
										response.setUuid(uuid);
										if(responseURL != null) 
											response.sendResponse(responseURL);
										else
											response.sendResponse(rsp, null);
										throw e;
									} catch (Exception e) {
										log.error("", e);
										throw e;
									}
									
									// Status 0 is success; the stored name may differ from
									// rawFileName when auto-rename chose a new one.
									if(0 == fursp.getStatus()) {
										StringBuilder msg = new StringBuilder();

										msg.append("File (").append(fursp.getFileId()).append(") upload successful!");
										if(! rawFileName.equalsIgnoreCase(fursp.getFileName())) {
											msg.append("\nOriginal file name is existed, change file name to:").append(fursp.getFileName());
										}
										
										log.info(uuid+msg.toString());
										DirectUploadResponse response = new DirectUploadResponse(rsp, 0, String.valueOf(folderId), panelId, folderDisplay, fursp.getFileId());
										response.setUuid(uuid);
										if(responseURL != null) {
											response.sendResponse(responseURL);
										} else {
											// The stored file name goes into the direct response
											// only; the redirect form gets the file id only.
											response.sendResponse(rsp, fursp.getFileName());
										}
										
										// write log
										if(FileRelayAPIConfig.SAVEACTIONLOG) {
											UserActionLogModel actlog = new UserActionLogModel(userFile.getAccount(), aInfo.getAccount(), 
													userFile.getParent(), userFile.getFileid(),
													false, ActionType.TYPE_UPLOAD, (String) req.getAttribute("webrelay.UUID"), null);
											try {
												UserActionLogDAO.insertUserActionLog(actlog);
											} catch(Exception e) {
												log.warn(StringUtils.objcat(new Object[]{uuid, "insertUserActionLog() msg:", e.getMessage(), " log:", actlog}), e);
											}
										}
										
										// Video Convert Job
										VideoConvertManager.manageConvertJob(fursp.getFileId(), rawFileName);

										// Publish new file system entry event
										NewFsEntryEventData data = new NewFsEntryEventData(fursp.getFile().getAccount(), fursp.getFileId(), folderId, fursp.getFileName(), false, fursp.getFile().getIsinfected() > 0, uuid);
										EventEnqueuer eqer = null;												
										try
										{
											eqer = EventProxy.getEventManager().createEventEnqueuer();
											eqer.enqueueEvent(new Event("FsEntryOperation", data, String.valueOf(fursp.getFile().getAccount())));
										}
										finally
										{
											// Closed in finally so the enqueuer is released even
											// when enqueueing throws.
											if (eqer != null)
												eqer.close();
										}								
									} else {
										StringBuilder msg = new StringBuilder();
										msg.append("File (").append(rawFileName);						
										msg.append(") upload fail:").append("(").append(fursp.getStatus()).append(")").append(fursp.getMessage());

										log.error(uuid+msg.toString());
										// A non-zero upload status is passed to the client as the
										// error code.
										DirectUploadResponse response = new DirectUploadResponse(rsp, fursp.getStatus(), String.valueOf(folderId), panelId, folderDisplay);
										response.setUuid(uuid);
										if(responseURL != null) 
											response.sendResponse(responseURL);
										else
											response.sendResponse(rsp, null);

										throw new APIException(fursp.getStatus(), fursp.getMessage());
									}
								} else {
									final String msg = StringUtils.objcat(new Object[]{"Total disk usage has exceed user capacity. PackageCapacity:", userQuota.getPackageCapacity(), ", Used Quota:", userQuota.getUsedQuota()});
									log.error(uuid+msg);
									DirectUploadResponse response = new DirectUploadResponse(rsp, 224, String.valueOf(folderId), panelId, folderDisplay);
									response.setUuid(uuid);
									if(responseURL != null) 
										response.sendResponse(responseURL);
									else
										response.sendResponse(rsp, null);

									throw new APIException(224, msg);
								}
							} else {
								// Without account info no checks can run, so the part is answered
								// with 999.
								log.error(uuid+" Fetch Account & UserId fail");
								DirectUploadResponse response = new DirectUploadResponse(rsp, 999, String.valueOf(folderId), panelId, folderDisplay);
								response.setUuid(uuid);
								if(responseURL != null) 
									response.sendResponse(responseURL);
								else
									response.sendResponse(rsp, null);
								
								throw new APIException(999, " Fetch Account & UserId fail");
							} // Fetch AccountInfo
						} // If Form Field
					} // While
				} catch(Throwable e) {
					// The exception is recorded on the request first; APIException paths have
					// already responded, so only other throwables get a 999 response here.
					req.setAttribute("key.apiexception", e);
					if(e instanceof APIException) {
						throw (APIException)e;
					} else {
						StringBuilder msg = new StringBuilder();
						msg.append("General Error:").append(e.getMessage());
						log.error(uuid+msg.toString(), e);
						DirectUploadResponse response = new DirectUploadResponse(rsp, 999);
						response.setUuid(uuid);
						if(responseURL != null) 
							response.sendResponse(responseURL);
						else
							response.sendResponse(rsp, null);
						throw new APIException(999, e);
					}
				}
			} catch (APIException ae) {
				// Caught and kept only as a request attribute, so service() returns normally after
				// any handled failure.
				req.setAttribute("key.apiexception", ae);
			}
		} // If MultiPart
	}
}
