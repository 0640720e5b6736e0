/*
 * Serves one stored file, or one older version of it, as an HTTP download for an account that
 * filters earlier in the chain have already resolved and attached to the request. service runs a
 * fixed sequence: close-state gate, request parsing, a DB lookup of the file row, an ownership or
 * sharing check with a daily share quota, a privacy check, picking storage locations for the
 * version, then headers, range parsing and the byte copy. An older version is either plain stored
 * copies or a diff that is assembled into a local temporary file. Every failure sends an error
 * response first and then throws APIException. The outer catch stores that exception on the
 * request under "key.apiexception" for monitoring and does not rethrow it.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.brireria.dao.omnistore.Feature;
import com.brireria.dao.omnistore.PackageAttrDAO;
import com.brireria.dao.omnistore.ShareDownloadQuotaDAO;
import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.api.serviceportal.NotifystatechangeRequest;
import com.zallenor.api.serviceportal.ServicePortalAPI;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.AccountModel;
import com.zallenor.dao.omnistore.model.BaseFileDiffTrunkModelDAO;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.dao.omnistore.model.FileDiffTrunkModel;
import com.zallenor.dao.omnistore.model.ShareDownloadQuotaModel;
import com.zallenor.dao.omnistore.model.UserServiceQuotaModel;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.DateUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.InetRange;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.AESB64;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.log.ActionType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.ExtMimetypeMappingMgr;
import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.directio.DirectDownloadRequest;
import net.obmevia.api.filerelay.directio.DirectDownloadResponse;
import net.obmevia.api.filerelay.fileio.assemblefile.AssembleFile;
import net.obmevia.api.filerelay.fileio.assemblefile.AssembleFileResponse;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.AccountInfoDAO;
import net.obmevia.dao.omnistore.CompanionFileDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.ContentProviderDAO;
import net.obmevia.dao.omnistore.FileDiffTrunkDAO;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.MimeTypeDAO;
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.UserActionLogDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserServiceQuotaDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.FileDiffTrunk;
import net.obmevia.dao.omnistore.modal.UserActionLogModel;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

/**
 * One servlet instance serves all requests, so its instance fields are shared between concurrent
 * downloads, and all per-request state lives in service's locals.
 */
public class DirectDownload extends HttpServlet {

	private static Logger log = Logger.getLogger(DirectDownload.class);

	/**
	 * Each extension is wrapped in pipes, so a lookup for "|htm|" matches only that whole entry
	 * and never the "htm" inside "|html|".
	 */
	private final String previewExtension = "|jpg|gif|bmp|png|txt|text|xml|htm|html|mp3|mid|m4a|xmf|wav|ogg|3gp|mp4|";

	/**
	 * This field is overwritten on every request whenever the configured download buffer size is
	 * positive, so the 1 MB value is used only when the config value is 0 or negative.
	 */
	private int BUFFER_SIZE = 1024*1024; // default 1MB

	/**
	 * The MIME multipart separation string
	 */
	protected static final String mimeSeparation = "FILERELAY_MIME_BOUNDARY";

	/**
	 * Full range marker.
	 */
	protected static ArrayList<Range> FULL = new ArrayList<Range>();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {

		// uuid is a log prefix of the form "<id>, " and is left as an empty string when the
		// request carries no UUID attribute.
		String uuid = "";
		if(req.getAttribute("webrelay.UUID") != null)
			uuid += String.format("%s, ", (String)req.getAttribute("webrelay.UUID"));

		String SID = null;
		if(req.getAttribute("webrelay.SID") != null){
			SID = (String)req.getAttribute("webrelay.SID");
		}

		// The buffer size is applied later through rsp.setBufferSize before the body is written.
		if (FileRelayAPIConfig.DOWNLOAD_BUFFER_SIZE > 0) {
			BUFFER_SIZE = FileRelayAPIConfig.DOWNLOAD_BUFFER_SIZE;
		}

		// block accounts in illegal close state
		TokenTableDAO.AccountAndServiceQuotaModal aaq = 
			(TokenTableDAO.AccountAndServiceQuotaModal)req.getAttribute("webrelay.AccountAndServiceQuotaModal");
		// SID 10005 skips the close-state gate, and further down it is restricted to files owned
		// by content-provider accounts.
		if("10005".equals(SID)) {
			log.info(new StringBuilder(uuid).append("SID=").append("10005")
					.append(", pass it!").toString());
		} else if(null != aaq &&  null != aaq.getAccountServiceState() 
				&& 0 != (aaq.getAccountServiceState().getState() & 0x20))
		{			
			// The request is refused only when the account's service state has its 0x20 bit set.
			// The exception is stored on the request for monitoring, and the method returns
			// without going through the APIException path.
			String msg = StringUtils.objcat("Account:", aaq.getAccountInfo().getAccount(), " is on CLOSE state!");
			APIException ae = new APIException(2, msg);
			req.setAttribute("key.apiexception", ae); // save api exception, for monitor usage
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
			return;
		}
		
		log.info(uuid + "DirectDownload (v1.1) Start");
		StringBuilder msg = new StringBuilder();
		long bandwidth = 0;
		// bandwidth stays 0, which the copy methods treat as unthrottled, unless a package is
		// attached and the caller's address is outside the privileged range.
		UserServiceQuota packageInfo = (UserServiceQuota) req.getAttribute("webrelay.PackageInfo");
		InetRange inetRange = InetRange.getInetRange("privilegedbandwidthsite.host");
		boolean isnotprivilegedbandwidthsite_host = false;
		if (packageInfo != null) {
			log.info(uuid + "req.getRemoteAddr() ="+req.getRemoteAddr()); //查詢目前ip是從哪一台LB進來
			isnotprivilegedbandwidthsite_host = !inetRange.contains_ip(req.getRemoteAddr());
			log.info(uuid+" isnotprivilegedbandwidthsite_host=" + isnotprivilegedbandwidthsite_host);
			if (isnotprivilegedbandwidthsite_host) {
				// The package's download bandwidth value is multiplied by 128 before being passed
				// to the limited copy. For example, a package value of 8 gives a limit argument of
				// 1024.
				bandwidth = packageInfo.getDownloadBandWidth()*128;
			}
		}
		log.info(uuid+" bandwidth=" + bandwidth);
		try{
			DirectDownloadRequest ddr = new DirectDownloadRequest(req);
			log.info(uuid + "Request : " + ddr.toString());

			// A negative file id is how the request parser reports a missing id, and it answers
			// with code 225.
			if(ddr.getFileId() < 0) {
				// (FileId Empty)
				int errCode = 225;
				msg.delete(0, msg.length());
				msg.append("FileId is empty");
				log.error(uuid+msg.toString());

				DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
				ddRsp.setUuid(uuid);
				ddRsp.sendResponse(ddr.getResponseURL());
				throw new APIException(errCode, msg.toString());
			}

			/* try to fetch user file object from db */
			Connection conn = null;
			// This connection is used only for the lookups up to the sharing check and is closed
			// in the finally below, so the later privacy check opens its own connection.
			try {
				conn = ConnectionUtil.getConnection();
			} catch (SQLException e1) {
				// Open DB Connection marks as 999 .....
				int errCode = 999;
				msg.delete(0, msg.length());
				msg.append("Open db connection error:").append(e1.getMessage());
				log.error(uuid + msg.toString(), e1);

				DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
				ddRsp.setUuid(uuid);
				ddRsp.sendResponse(ddr.getResponseURL());
				throw new APIException(errCode, msg.toString(), e1);
			}

			AccountInfo aInfo = null;
			UserFileTable ufile;
			UserServiceQuotaModel usq = null;
			try {
				/* Fetch the File from DB. */
				try {
					// In companion mode the file row's location, size, extension, MIME type and
					// name are swapped for the companion's. A missing or unavailable companion
					// also yields null and gets the same 219 answer.
					if(ddr.isFetchCompanionFile()) {
						ufile = getAdjustedFileModelByCompanion(ddr.getFileId(), ddr.getCompanionFileType(), conn);
					} else {
						ufile = UserFileTableDAO.GetUserFileByFileId(ddr.getFileId(), conn);
					}
					if (ufile == null) {
						if(!ddr.isFetchCompanionFile())
							log.error(uuid+"Fetch user file information fail:File Not Found");
						else
							log.error(uuid + "Fetch Companion file information fail: Companion File Not Found");

						// (File Not Found)
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 219);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw new APIException(219, "Fetch user file information fail:File Not Found");
					}
					// A non-blank name in the request replaces the stored raw file name. That name
					// then drives Content-Disposition and the name-based MIME fallbacks further
					// down.
					if(null != ddr.getName() && ddr.getName().trim().length() > 0) {
						ufile.setRawfilename(ddr.getName().trim());
					}
				} catch (SQLException e) {
					// Asking user_file_table marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Fetch user file information error:").append(e.getMessage());
					log.error(uuid + msg.toString());

					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString());
				}

				/* to check some rules */
				if(SID != null && SID.equals("10005")) {
					// For SID 10005 the file's owner must be a key in the content-provider map.
					// Otherwise an empty response with code 0 is sent and the method returns
					// normally.
					Map<Long, Integer> contentProvider = ContentProviderDAO.getInstance().getConstant();
					if(!contentProvider.containsKey(ufile.getAccount())){
						log.error(uuid+"LiveUpdate only can download public folder, return none");
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 0);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse();
						return;
					}
					// A synthetic account 1 stands in for the caller, so the owner comparison
					// below is made against account 1.
					aInfo = new AccountInfo();
					aInfo.setAccount(1);
					aInfo.setUserid("LIVE_UPDATE");
				} else {
					if(req.getAttribute("webrelay.AccountInfo")!=null){
						aInfo = (AccountInfo)req.getAttribute("webrelay.AccountInfo");
						if(aInfo != null){
							log.debug(StringUtils.objcat(uuid, "Account:", aInfo.getAccount(), ", UserId:", aInfo.getUserid()));
						}
						else
							log.debug(StringUtils.objcat(uuid, "AccountInfo: null"));
					}
					// Any other caller must have an AccountInfo attribute on the request; without
					// one the answer is code 999.
					if(aInfo == null) {
						int errCode = 999;
						log.error("Fetch Account & UserId fail");		

						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw new APIException(errCode,"Fetch Account & UserId fail");
					}
				}

				// get UserServiceQuota
				try {
					// The quota row is looked up for the file's owner, not for the downloader. Its
					// package decides the share-download limit and the privacy feature.
					usq = UserServiceQuotaDAO.selectByAccount(conn, ufile.getAccount());
				} catch (SQLException e) {
					log.error(uuid + "get UserServiceQuota error", e);
					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 999);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(999, e);
				}

				// share download quota
				if(aInfo.getAccount() != ufile.getAccount()) {
					try {
						GroupAwareEntryManager.GroupAwareAccessibility acl = null;

						// Files owned by content providers skip both the access check and the
						// share quota.
						if(!GroupAwareEntryManager.getInstance().isContentProvider(ufile.getAccount())){
							acl = GroupAwareEntryManager.getInstance().access(aInfo.getAccount(), ufile.getFileid(), false, 4,conn);

							// check "Access deny" case
							if(acl == null || !acl.isAccessable()) {
								log.error(uuid+"The downloader is not the owner, and file is not sharing. Access deny!");

								DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 200);
								ddRsp.setUuid(uuid);
								ddRsp.sendResponse(ddr.getResponseURL());
								// Both denial cases put code 200 in the response, but the thrown
								// exception carries 245 when the denial came from group-aware
								// access and 200 otherwise.
								if(acl != null && acl.isGroupAware())
									throw new APIException(245, "The downloader is not the owner, and file is not sharing. Access deny!", ReturnCode.WRELAY_DENIED);
								else
									throw new APIException(200, "The downloader is not the owner, and file is not sharing. Access deny!", ReturnCode.WRELAY_DENIED);
							}

							try {
								// The limit is read from the owner's package feature "Share
								// Download". When the feature or its share_download property is
								// absent, no quota applies.
								Feature feature = PackageAttrDAO.getInstance().getEnablePackageFeature(usq.getPackageId(),
										"Share Download"); // get share_download limit from feature
								// The property is in megabytes. For example, "500" gives 500 *
								// 1024 * 1024 = 524288000 bytes.
								if (feature != null && feature.getProperty("share_download") != null) {
									// unit is MB
									long quota = Long.parseLong(feature.getProperty("share_download")) * 1024 * 1024; 
									log.info(uuid + "file owner=" + ufile.getAccount() + " share_download quota= " + quota);

									ShareDownloadQuotaModel sdq = ShareDownloadQuotaDAO.getInstance().findByAccountAndDateAndEnabled(
											ufile.getAccount(),
											DateUtils.formatCompatDateString(System.currentTimeMillis()));
									// The download is refused when this single file is larger than
									// the whole quota, or when today's recorded usage has already
									// reached it. Usage is only added after a transfer, so the
									// last download allowed on a day can take usage past the
									// quota.
									if (ufile.getFilesize() > quota || (sdq != null && quota <= sdq.getQuotaUsage())) {
										// email notice
										if(FileRelayAPIConfig.ENABLE_SEND_SHARE_DOWNLOAD_NOTICE_MAIL
												&& (sdq == null
												|| sdq.getNotifyEmail() < 1)) {	// record the notify
	
											// The notice mail is attempted at most once per day:
											// only when no usage row exists or its notify count is
											// below 1, and only when updateNotifyEmail reports
											// that it changed a row.
											int i = 0;
											try {
												// 0: update fail, 1: update success
												i = ShareDownloadQuotaDAO.getInstance().updateNotifyEmail(
														ufile.getAccount(),
														DateUtils.formatCompatDateString(System.currentTimeMillis()));
												if (i == 0) {
													log.warn(StringUtils.objcat(uuid, "update ShareDownloadQuota error, update 0 record"));
												}
											} catch (SQLException e) {
												log.warn(StringUtils.objcat(uuid,
														"update ShareDownloadQuota error."), e);
											}
	
											// notify email
											if (i > 0) {
												AccountModel accountModel = AccountInfoDAO
														.selectByAccount(ufile.getAccount());
	
												// The mail language falls back to en_US when the
												// owner has none recorded.
												String lang = accountModel.getLanguage() != null
														&& accountModel.getLanguage().length() > 0 ? accountModel
														.getLanguage() : "en_US";
												NotifystatechangeRequest model = new NotifystatechangeRequest();
												model.setAccount(String.valueOf(ufile.getAccount()));
												model.setScenario(41);
												model.setPackagename(usq.getPackageDisplay());
												String userid = AccountInfoDAO.getAccountInfoByAccount(
														ufile.getAccount()).getUserid();
												// The mail arguments are a query string: a fixed
												// t=71, the language, the URL-encoded owner user id,
												// and the feature's share_download_notice value,
												// which defaults to "0".
												StringBuilder sb = new StringBuilder();
												sb.append("?t=71");
												sb.append("&l=").append(lang);
												sb.append("&u=");
												sb.append(URLEncoder.encode(userid, "utf-8"));
												sb.append("&rq=");
												String share_download_notice = feature.getProperty("share_download_notice");
												sb.append(URLEncoder.encode(share_download_notice==null?"0":share_download_notice, "utf-8"));
												model.setMailargs(sb.toString());
												ServicePortalAPI.notifystatechange(
														FileRelayAPIConfig.HOST_SERVICEPORTAL_PUBLIC, model, true);
	
											}
										}
										// Code 261 is sent whether or not the notice mail went
										// out.
										DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 261);
										ddRsp.setUuid(uuid);
										ddRsp.sendResponse(ddr.getResponseURL());
										throw new APIException(261,
												"share download over quota");
									}
								}
							} catch (APIException e) {
								// The quota's own APIException is rethrown so that the catch-all
								// below does not swallow it.
								throw e;
							} catch (Exception e) {
								// Any other failure while reading the feature or quota, such as a
								// non-numeric share_download value, is logged and the download
								// continues without a quota.
								log.warn("handle sharedownload error.", e);
								// just pass it
							}
						}
					} catch (SQLException e) {
						log.error(uuid + "Check file shared error",e);
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 999);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw new APIException(999, e);
					}
				}
			} finally {
				// The connection is closed on every path out of the lookups, including after an
				// error response has already been sent.
				try {
					DBUtils.close(conn);
				} catch (SQLException e) {
					// Closing DB Connection marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Closing db connection error:").append(e.getMessage());
					log.error(uuid + msg.toString(), e);

					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), e);
				}
			}

			/* fetch file size */
			long fileSize = ufile.getFilesize();
			// loc holds the storage locations for the chosen version. IsAssembled marks that
			// loc[0] is a local temporary file that must be deleted afterwards.
			String [] loc = null;
			boolean IsAssembled = false;

			// The privacy feature is read from the owner's package, because usq was looked up by
			// the file's owner.
			Feature feature = PackageAttrDAO.getInstance().getPackageFeature(usq.getPackageId(), "PersonalPrivacyFilter");

			/* try to check the file version. */
			if(ddr.getVersion() == 0 || ddr.getVersion() == ufile.getVersion()) {
				// Version 0 or the current version downloads the file row's own locations and
				// checks privacy on the file row.
				loc = new String[]{ufile.getLocation1(),ufile.getLocation2()};
				checkUserFileTablePrivacy(rsp, uuid, ddr, aInfo, ufile, feature);
			} else {
				log.info(uuid+"Download version:"+ddr.getVersion());
				AssembleFileResponse afr = null;
				
				// distinguish plain file versions and diff file versions
				boolean isNormalFile = false;
				try {
					// A missing version row fails here with code 254, before any privacy check or
					// file access.
					isNormalFile = isPlainVersionedFile(ddr.getVersion(), ufile);
				} catch (APIException e) {
					log.error(uuid + "call isPlainVersionedFile(...) failed", e);
					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, e.getErrorCode());
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw e;
				}
				
				// The privacy check runs against the diff-trunk rows of the requested version,
				// before the version is fetched or assembled.
				checkFileDiffTrunkPrivacy(rsp, uuid, msg, ddr, aInfo, ufile, feature);
				
				if (isNormalFile) {
					try {
						// A plain stored version is streamed from its own remote locations, so no
						// temporary file is created.
						afr = AssembleFile.getVersionedFile(ufile, ddr.getVersion());
					} catch (APIException e) {
						log.error(uuid + "get versioned file failed", e);
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, e.getErrorCode());
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw e;
					}
					loc = afr.getFilePathArr();
					fileSize = afr.getFileSize();
					IsAssembled = false;
				} else {
					try {
						// A diff version is rebuilt into one local file, and fileSize becomes the
						// size of that assembled file.
						afr = AssembleFile.assembleBackupFile(
								ufile, ddr.getVersion(), log, getServletContext());
						loc = new String[]{afr.getFilePath()};
						fileSize = afr.getFileSize();
						IsAssembled = true;
						// Replacing the time changes both the Last-Modified header and the
						// timestamp inside the ETag for this version.
						if(afr.getTime()!=null){
							// use the assembled version's time for Last-Modified
							ufile.setTime(afr.getTime());
						}
						
					} catch (Exception e) {
						int errCode = 999;
						msg.delete(0, msg.length());
						msg.append("Assembled older version error:").append(e.getMessage());
						log.error(uuid + msg.toString());

						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						// If assembly got far enough to name a path, the partial temporary file is
						// deleted before the exception is rethrown.
						if(afr != null && afr.getFilePath().trim().length()>0)
							FileTools.removeTemporaryFile(afr.getFilePath(), uuid, log);

						throw new APIException(errCode, msg.toString(), e);
					}
				}
			}

			/* Verify the offset */
			if((fileSize > 0 && ddr.getOffset() >= fileSize) ||
				ddr.getOffset() < 0) {
				// Offset provide incorrect encode -
				//   (416) Requested Range Not Satisfiable
				int errCode = 225;
				// The offset check only looks at the upper bound when the size is positive, so any
				// non-negative offset passes for an empty file and is reset to 0 further down. For
				// example, with size 1000, offset 1000 is rejected and offset 999 passes.
				msg.delete(0, msg.length());
				msg.append("Setting file offset incorrect (").append(ddr.getOffset()).append(")");
				log.error(uuid + msg.toString());

				// This check sits outside the try/finally that deletes temporary files, so this
				// branch removes an assembled file itself.
				rsp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, msg.toString());
				// Assembler Temporary File needs to be removed.
				if(IsAssembled) FileTools.removeTemporaryFile(loc[0], log);
				throw new APIException(errCode, msg.toString());
			}

			/* Open the file as input stream */
			LocationFacadeInputStream fi = null;
			// The storage token is fetched even for local assembled files, where it goes unused.
			AmberOSToken amosToken = AmosUtils.getAmosToken(getServletContext());
			try {
				try{
					if (IsAssembled) {
						// An assembled file is read locally through loc and fileSize. Otherwise
						// the remote wrapper only carries the token and locations, and each copy
						// opens its own storage stream.
						fi = new LFLocalInputStream(new DualFileInputStream(loc, fileSize));
					} else {
						fi = new LFRemoteInputStream(amosToken, loc);
					}
					// From here on, fileSize is whatever the opened stream reports, and that value
					// drives the range parsing and the Content-Length.
					fileSize = fi.getFileSize();
				} catch (IOException e) {
					// Open file marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Open file error:").append(e.getMessage());
					log.error(uuid + msg.toString());

					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), e);
				}

				// empty file: ignore the requested offset
				if(fileSize==0){
					// Resetting the offset sends an empty file through the plain whole-file branch
					// instead of the offset branch.
					ddr.setOffset(0);
				}

				// ranges stays null when the file is empty or no Range header was sent, and both
				// cases lead to the normal full response.
				ArrayList<Range> ranges = null;

				/* Setup the eTAG */
				String eTag = "" + ufile.getFileid() + "&&" + ddr.getVersion() + "&&" + ufile.getTime().getTime();
				// The tag is the plain text "fileId&&version&&timeMillis", for example
				// "42&&0&&5000", encrypted and Base64-encoded. parseRange decrypts an If-Range
				// value with the same key and compares the three parts. Because the requested
				// version number is used, version 0 and an explicit current version give different
				// tags.
				try {
					eTag = AESB64.encodeToString(eTag, "AES_KEY_16_CHARS", "UTF-8");
				} catch (CryptoException ce) {
					// Converting eTag marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Converting eTag error:").append(ce.getMessage());
					log.error(uuid + msg.toString());

					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), ce);
				}catch (UnsupportedEncodingException ue) {
					// Converting eTag marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Converting eTag error:").append(ue.getMessage());
					log.error(uuid + msg.toString());

					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), ue);
				}
				// These headers are set before parseRange so that they are already present if it
				// answers with 416.
				rsp.setHeader("Accept-Ranges", "bytes");
				rsp.setHeader("ETag", eTag);

				/* Last-Modified header */
				rsp.setHeader("Last-Modified",""+ FileRelayAPIConfig.DATE_FORMAT_GMT.format(ufile.getTime()));

				/* Fetch the Range data */
				try {
					// parseRange may itself send a 416 and throw APIException 225. A malformed
					// number inside a range spec surfaces instead as a NumberFormatException,
					// which is logged here and rethrown.
					if( fileSize > 0 )
						ranges = parseRange(req, rsp, ufile, eTag, fileSize, ddr.getVersion(), uuid);
				}
				catch (RuntimeException e) {
					log.error(StringUtils.objcat(uuid, "Parsing range header error"), e);
					throw e;
				}

				if(ranges != null && req.getHeader("Range")!=null)
					log.info(uuid+"Download Range:"+ranges.toString());

				/* Setup the Http download */
				String fileName = ufile.getRawfilename();
				String ext = ufile.getFileextension();

				/* check the content type. */
				String contentType = MimeTypeDAO.getInstance().getTypeNameFromCache(ext);
				// The content type is tried in order: the MIME table cache for the extension, the
				// extension mapping manager, the file row's stored MIME type, the javax.activation
				// map by file name, and finally the servlet container's mapping by file name.
				if (org.apache.commons.lang.StringUtils.isBlank(contentType)) {
					contentType = ExtMimetypeMappingMgr.getInstance().getMimeTypeByFileExt(ext);
				}
				
				if(contentType == null || contentType.trim().length() == 0) {
					contentType=ufile.getMimetype();
				}

				if( contentType == null || contentType.trim().length() == 0) {
					MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
					contentType = mimetypesFileTypeMap.getContentType(fileName);
				}

				if( contentType == null || contentType.trim().length() == 0)
					contentType= getServletContext().getMimeType(fileName);

				String userAgent = req.getHeader("User-Agent");
				// Only a User-Agent containing "msie" counts as IE.
				boolean isIE = userAgent != null && userAgent.toLowerCase().contains("msie");
				if(isIE) {
					try {
						fileName = URLEncoder.encode(fileName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// Url Encode file name with UTF-8 marks as 999 .....
						int errCode = 999;
						msg.delete(0, msg.length());
						msg.append("Doing url encode file name error:").append(e.getMessage());
						log.error(uuid + msg.toString());
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw new APIException(errCode, msg.toString(), e);
					}

					// URLEncoder turns spaces into "+", so they are rewritten as "%20". For
					// example, "my file.txt" becomes "my%20file.txt".
					fileName = fileName.replace("+", "%20");
					rsp.addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
					rsp.addHeader("Pragma", "public");
				} else if(!isIE) {
					// Other clients receive the raw name unless the request forces URL encoding.
					if(ddr.isForceUrlEncode()) {
						try {
							fileName = URLEncoder.encode(fileName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							// Url Encode file name with UTF-8 marks as 999 .....
							int errCode = 999;
							msg.delete(0, msg.length());
							msg.append("Doing url encode file name error:").append(e.getMessage());
							log.error(uuid + msg.toString());
							DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
							ddRsp.setUuid(uuid);
							ddRsp.sendResponse(ddr.getResponseURL());
							throw new APIException(errCode, msg.toString(), e);
						}
					}
				}
				try {
					// The UTF-8 bytes are reinterpreted as ISO-8859-1 characters, so the
					// container, which writes header values as ISO-8859-1, emits the original
					// UTF-8 bytes unchanged.
					fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					// Encode file name to ISO8859_1 marks as 999 .....
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Encoding file name to ISO8859_1 error:").append(e.getMessage());
					log.error(uuid + msg.toString());
					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), e);
				}

				/* setup the output */
				// Set file show inline if the file extension matches
				if(ddr.getPreview()==1 && this.previewExtension.indexOf("|" + ext.trim().toLowerCase() + "|")>=0) {
					// Inline display requires both preview=1 and an extension in the pipe list.
					// For example, an extension of " JPG " is trimmed and lowercased to match
					// "|jpg|". Everything else is sent as an attachment.
					rsp.addHeader("Content-Disposition", "inline; filename=\"" + fileName+"\"");
					// render previewed content in an isolated origin without script execution
					rsp.setHeader("Content-Security-Policy", "sandbox");
					rsp.setHeader("X-Content-Type-Options", "nosniff");
				}
				else
					rsp.addHeader("Content-Disposition", "attachment; filename=\"" + fileName+"\"");

				// txlength is the number of bytes actually copied, and it is what gets added to
				// the owner's share-download usage.
				long txlength = 0L;
				rsp.setBufferSize(BUFFER_SIZE);

				// FULL is compared by identity, and it is empty anyway. An If-Range mismatch, a
				// missing Range header or an empty file all lead to the normal full response.
				if ((ranges != null) && (!ranges.isEmpty() && ranges != FULL)) {
					// Partial content Response.
					rsp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

					//if only one range is needed, transmit one range
					if (ranges.size() == 1) {
						Range range = ranges.get(0);
						msg.delete(0, msg.length());
						// The header gives inclusive bounds and the total size. For example,
						// "bytes=0-499" on 1000 bytes gives "bytes 0-499/1000" and a
						// content-length of 500.
						msg.append("bytes ").append(range.start)
						.append("-").append(range.end)
						.append("/").append(range.length);
						rsp.addHeader("Content-Range", msg.toString());
						rsp.setContentType(contentType);
						long length = range.end - range.start + 1;
						rsp.setHeader("content-length",""+length);
						txlength = copyRange(fi, rsp.getOutputStream(), range.start, range.end, uuid, bandwidth);
					}
					else {
						// Multi Part Content Response. (multiformat)
						rsp.setContentType( "multipart/byteranges; boundary=" + mimeSeparation);
						// Two or more ranges go out as multipart/byteranges, with no
						// Content-Length, using the fixed boundary.
						txlength = copy(fi, rsp.getOutputStream(), ranges.iterator(), contentType, uuid, bandwidth);
					}
				}else{
					// Normal Content Response
					rsp.setContentType(contentType);
					// The request's offset produces a suffix body with status 200 and no
					// Content-Range. For example, offset 200 on a 1000-byte file sends bytes 200
					// to 999, which is 800 bytes.
					if(ddr.getOffset()>0) {
						Range currentRange = new Range();
						currentRange.start = ddr.getOffset();
						currentRange.end = fileSize - 1;
						currentRange.length = fileSize;
						long length = currentRange.end - currentRange.start + 1;
						rsp.setHeader("content-length",String.valueOf(length));
						txlength = copyRange(fi, rsp.getOutputStream(), currentRange.start, currentRange.end, uuid, bandwidth);
					}
					else {
						rsp.setHeader("content-length", String.valueOf(fileSize));
						txlength = copyRange(fi, rsp.getOutputStream(), uuid, bandwidth);
					}
				}

				// share download quota
				if(aInfo.getAccount() != ufile.getAccount()) {
					// Usage is added for the owner on today's date with the bytes actually sent.
					// Failures here are only logged, because the file has already been delivered.
					try {
						// 0: update fail, 1: update success
						int i = ShareDownloadQuotaDAO.getInstance().accumulateQuotaUsage(
								ufile.getAccount(),
								DateUtils.formatCompatDateString(System.currentTimeMillis()), txlength);
						if (i == 0) {
							log.warn(StringUtils.objcat(uuid,
									"accumulate ShareDownloadQuota error. update no record."));
						}
					} catch (SQLException e) {
						log.warn(StringUtils.objcat(uuid,
								"accumulate ShareDownloadQuota error."), e);
					}
				}

				/* Write Log to DB */
				if(FileRelayAPIConfig.SAVEACTIONLOG) {
					// The log records the owner, the downloader, the file's parent and id, and the
					// request UUID. An insert failure is logged and does not fail the download.
					UserActionLogModel actlog = new UserActionLogModel(ufile.getAccount(), aInfo.getAccount(),
							ufile.getParent(), ufile.getFileid(), false, ActionType.TYPE_DOWNLOAD,
							req.getAttribute("webrelay.UUID").toString(), null);
					try {
						UserActionLogDAO.insertUserActionLog(actlog);
					} catch (Exception e) {
						log.warn(StringUtils.objcat(uuid, 
								"insertUserActionLog() msg:", e.getMessage(), " log:", actlog), e);
					}
				}

				log.info(uuid+StringUtils.objcat("File download (FileId:", ufile.getFileid(),
						" txlength:", txlength, ") successful!"));
			}catch (RuntimeException e) {
				// Unchecked exceptions, including a NumberFormatException from range parsing, are
				// wrapped so that the outer catch stores them like any API error.
				throw new APIException(e);
			}finally {
				// Closing happens on every path after the stream was opened, and the assembled
				// temporary file is always deleted here.
				IOUtils.closeQuitely(rsp.getOutputStream());
				IOUtils.closeQuitely(fi);

				if(IsAssembled) FileTools.removeTemporaryFile(loc[0],uuid, log);
			}
		} catch ( APIException ae ) {
			// Errors end here: the response has already been sent by the failing step, and the
			// exception is kept only for monitoring.
			req.setAttribute("key.apiexception", ae); // save api exception, for monitor usage
		}
	}

	// check if the requested version is a plain file (non-diff)
	//   true  => plain file
	//   false => diff file
	private boolean isPlainVersionedFile(int version, UserFileTable ufile) throws APIException {
		// A version counts as a diff when its first folder path ends with a backslash, and as a
		// plain stored copy otherwise. A missing version row gives code 254, and a DB error gives
		// 999.
		try {
			FileDiffTrunk diffTrunk = FileDiffTrunkDAO.getFileDiffTrunkByVersion(ufile.getFileid(), version);
			if (diffTrunk == null) {
				throw new APIException(254,
					StringUtils.objcat("target version #", version, " doesn't exist!"));
			}
			return !diffTrunk.getFolderPath1().endsWith("\\");
		} catch (SQLException e1) {
			log.error(e1);
			throw new APIException(999, e1);
		}
	}

	private String trimFileExt(String filename) {
		// A blank name becomes "NONAME". Otherwise the text after the last dot is dropped, for
		// example "clip.avi" gives "clip".
		if(org.apache.commons.lang.StringUtils.isBlank(filename))
			return "NONAME";
		int lastDotIdx = filename.lastIndexOf('.');
		if(-1 != lastDotIdx && (filename.length() != (lastDotIdx-1))) {
			return filename.substring(0, lastDotIdx);
		}
		else
			return filename;
	}

	/**
	 * Presents a companion file in place of the original by rewriting the loaded file row in
	 * memory. The caller then downloads it exactly like a normal file.
	 */
	private UserFileTable getAdjustedFileModelByCompanion(long fileId, String companionFileType, Connection conn) throws SQLException {
		UserFileTable ufile = UserFileTableDAO.GetUserFileByFileId(fileId, conn);
		if(null == ufile)
			return null;
		// adjust the file model by the companion info
		String rawfilename = ufile.getRawfilename();
		// The name always ends up with a single ".mp4". For example, "clip.avi" and "clip.mp4"
		// both become "clip.mp4".
		rawfilename = trimFileExt(rawfilename);
		final String EXT_MP4 = ".mp4";
		if(!rawfilename.endsWith(EXT_MP4))
			rawfilename = new StringBuilder(rawfilename).append(EXT_MP4).toString();
		CompanionFileModal companion = CompanionFileDAO.getCompanionFileByIdType(fileId, companionFileType, conn);
		// Only a companion with state 0 is served. Any other state, or no companion at all,
		// returns null, which the caller reports as file not found.
		if(null != companion && companion.getState() == 0) {
			ufile.setLocation1(companion.getLocation1());
			ufile.setLocation2(companion.getLocation2());
			ufile.setFilesize(companion.getFileSize());
			ufile.setFileextension("mp4");
			ufile.setMimetype("video/mp4");
			ufile.setRawfilename(rawfilename);
			
			// update the last use time
			companion.setLastAccessTime(new Timestamp(System.currentTimeMillis()));
			CompanionFileDAO.updateCompanionFileTable(companion);
			
			return ufile;
		}
		// the companion is not available
		return null;
	}

	/**
	 * Parse the range header.
	 *
	 * @param request The servlet request we are processing
	 * @param response The servlet response we are creating
	 * @return range used with the resource
	 * @throws IOException an IO error occurred
	 * @throws APIException (225) the range can't be met; 416 is sent
	 */
	protected ArrayList<Range> parseRange(HttpServletRequest request,
			HttpServletResponse response, UserFileTable ufile, String eTag, long fileSize, long version, String uuid) throws IOException, APIException {

		// Checking If-Range
		String ifRangeValue = request.getHeader("If-Range");

		log.debug("If-Ragne:"+ifRangeValue);
		if(ifRangeValue != null) {
			long ifRangeValueTime = -1;
			try {
				// getDateHeader returns -1 when the header is not a date it can parse as one, and
				// it throws IllegalArgumentException otherwise. Either way ifRangeValueTime stays
				// -1, and the value is then treated as an ETag.
				ifRangeValueTime = request.getDateHeader("If-Range");
			} catch (IllegalArgumentException e) {
				//do nothing
			}
			long lastModified = ufile.getTime().getTime();
			if (ifRangeValueTime != -1) {
				// One second of slack is allowed. For example, with last-modified 5000 ms, an
				// If-Range of 4500 still honours the range (5000 > 5500 is false), while 3000
				// gives FULL (5000 > 4000).
				if (lastModified > ifRangeValueTime + 1000) { // diff within 1 sec is accept
					return FULL;
				}
			} else {
				String [] tag = null;
				try{
					String tmp = null;
					// A tag that cannot be decrypted leaves tag null, and the whole file is sent.
					tmp = AESB64.decodeToString(ifRangeValue, "AES_KEY_16_CHARS", "UTF-8");
					if(tmp != null) tag = tmp.split("&&");
				} catch (CryptoException e) {
					log.warn("Decoding If-Range error:", e);
				}
				if(tag == null || tag.length<3) return FULL;
				long fileId = Long.parseLong(tag[0]);
				long ver = Long.parseLong(tag[1]);
				long time = Long.parseLong(tag[2]);
				// All three parts must match the current file id, the requested version and the
				// file time, or the whole file is sent.
				if(!(fileId == ufile.getFileid() &&
						ver == version &&
						time == lastModified)) {
					return FULL;
				}
			}
		}

		String rangeHeader = request.getHeader("Range");
		log.debug("RangeHeader:"+rangeHeader);
		if (rangeHeader == null) {
			return null;
		}

		// bytes is the only range unit supported
		if (((rangeHeader == null) || (!rangeHeader.startsWith("bytes")))
				|| rangeHeader.trim().length()<6){
			response.addHeader("Content-Range", "bytes */" + fileSize);
			response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
			throw new APIException(225, "Range header incorrect (" + request.getHeader("Range") + ")");
		}
		// Skips the six characters of "bytes=". The length check above guarantees that there is
		// something after them.
		rangeHeader = rangeHeader.substring(6);

		// List which will contain all the ranges which are successfully
		// parsed.
		ArrayList<Range> result = new ArrayList<Range>();
		StringTokenizer commaTokenizer = new StringTokenizer(rangeHeader, ",");

		// Parsing the range list
		while (commaTokenizer.hasMoreTokens()) {
			String rangeDefinition = commaTokenizer.nextToken().trim();

			Range currentRange = new Range();
			currentRange.length = fileSize;

			// Only the first dash splits a spec, so "-500" reaches the suffix branch with the
			// whole string.
			int dashPos = rangeDefinition.indexOf('-');

			// no dash: invalid range definition
			if (dashPos == -1) {
				response.addHeader("Content-Range", "bytes */" + fileSize);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				throw new APIException(225, "Range header incorrect (" + request.getHeader("Range") + ")");
			}
			//Range Pattern is missing left expression, i.e. bytes=-500
			if (dashPos == 0) {
				try {
					// Parsing "-500" yields -500, so the start becomes fileSize - 500. For
					// example, on 1000 bytes that gives bytes 500 to 999. A suffix longer than the
					// file makes the start negative, and validation rejects it.
					long offset = Long.parseLong(rangeDefinition);
					currentRange.start = fileSize + offset;
					currentRange.end = fileSize - 1;
				} catch (NumberFormatException e) {
					response.addHeader("Content-Range", "bytes */" + fileSize);
					response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					throw e;
				}
			}
			else {
				try {
					currentRange.start = Long.parseLong(rangeDefinition.substring(0, dashPos));
					// An open-ended spec such as "500-" runs to the last byte, fileSize - 1.
					if (dashPos < rangeDefinition.length() - 1)
						currentRange.end = Long.parseLong(rangeDefinition.substring(dashPos + 1, rangeDefinition.length()));
					else
						currentRange.end = fileSize - 1;
				}
				catch (NumberFormatException e) {
					response.addHeader("Content-Range", "bytes */" + fileSize);
					response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					throw e;
				}
			}

			// validate clamps an end past the file to the last byte before checking. For example,
			// "900-2000" on 1000 bytes becomes 900 to 999, while "700-600" is rejected.
			if (!currentRange.validate()) {
				response.addHeader("Content-Range", "bytes */" + fileSize);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				throw new APIException(225, "Range header incorrect (" + request.getHeader("Range") + ")");
			}
			result.add(currentRange);
		}

		return result;
	}

	/**
	 * Copy the specified ranges of the input stream to the
	 * output stream as a multipart response.
	 *
	 * @param is The input stream to read the content
	 * @param ostream The servlet output stream to write to
	 * @param ranges Ranges the client wanted to retrieve
	 */
	protected long copy(InputStream is, ServletOutputStream ostream, Iterator<Range> ranges,
			String contentType, String uuid, long bandwidth) throws APIException {
		// Writes each range as one MIME part: a blank line, the boundary, an optional
		// Content-Type, a Content-Range line and a blank line, then the bytes. The closing
		// boundary with a trailing "--" follows the last part. It returns the total body bytes
		// copied, not counting the part headers.
		StringBuilder msg = new StringBuilder();
		long txlength = 0L;
		try {
			while (ranges.hasNext()) {
				Range currentRange = ranges.next();
				msg.delete(0, msg.length());
				msg.append("Content-Range: bytes ").append(currentRange.start)
				.append("-").append(currentRange.end)
				.append("/").append(currentRange.length);
				// Writing MIME header.
				ostream.println();
				ostream.println("--" + mimeSeparation);
				if (contentType != null)
					ostream.println("Content-Type: " + contentType);
				ostream.println(msg.toString());
				ostream.println();
				// Printing content
				txlength += copyRange(is, ostream, currentRange.start, currentRange.end, uuid, bandwidth);
				// Flushing after each part pushes it to the client before the next range is
				// opened.
				ostream.flush();
			}
			ostream.println();
			ostream.print("--" + mimeSeparation + "--");
			ostream.flush();
			return txlength;
		} catch (IOException e) {
			throw new APIException(e);
		}
	}

	/**
	 * Copy the specified range of the input stream to the
	 * output stream.
	 *
	 * @param istream The input stream to read from
	 * @param ostream The output stream to write to
	 * @param start Start of the range which will be copied
	 * @param end End of the range which will be copied
	 */
	protected long copyRange(InputStream istream, ServletOutputStream ostream, long start, long end, String uuid, long bandwidth) throws APIException {

		// Copies one inclusive byte range. For remote files, a fresh storage stream is opened for
		// each range, with end + 1 passed as its bound, and only that stream is closed. Local
		// streams are copied through limitCopyRange with a length of end - start + 1 and are
		// closed afterwards. A client abort maps to 228, storage not-found, not-a-file and
		// permission errors map to 330, and anything else maps to 999.
		if(istream instanceof LFRemoteInputStream) {
			AmosFileInputStream amosIn = null;
			try {
				LFRemoteInputStream proxy = (LFRemoteInputStream)istream;
				amosIn = AmberOSFacade.getInstance(proxy.getAmosToken()).createFileInputStream(proxy.getUrlArr(), start, end + 1);
				// A bandwidth of 0 or less means an unthrottled copy.
				if (bandwidth > 0) {
					return IOUtils.limitCopyIO(amosIn, ostream, bandwidth);
				}
				else
					return IOUtils.copyIO(amosIn, ostream);
			} catch (IOException e) {
				if(e instanceof ClientAbortException) {
					throw new APIException(228, "Download fail:Client Abort (Range Download)", e);
				}
				else {
					log.error(StringUtils.objcat(uuid, e.getMessage()), e);
					throw new APIException(999, "Download error", e);
				}
			} catch (RestAPIException e) {
				// Storage return codes not listed here fall through to the generic 999.
				switch(e.getReturnCode()) {
				case AMBERS_FLNOTF:
					throw new APIException(330, "Storage System: path file not found", e);
				case AMBERS_NOFILE:
					throw new APIException(330, "Storage System: path is not a file", e);
				case AMBERS_NOPERM:
					throw new APIException(330, "Storage System: no enought permission", e);
				}
				log.error(StringUtils.objcat(uuid, e.getMessage()), e);
				throw new APIException(999, "Download error", e);
			} finally {
				IOUtils.closeQuitely(amosIn);
			}
		} else {
			try {
				return IOUtils.limitCopyRange(istream, ostream, start, end - start + 1, bandwidth);
			} catch (IOException e) {
				if(e instanceof ClientAbortException) {
					throw new APIException(228, "Download fail:Client Abort (Range Download)", e);
				}
				else {
					log.error(StringUtils.objcat(uuid, e.getMessage()), e);
					throw new APIException(999, "Download error", e);
				}
			} finally {
				IOUtils.closeQuitely(istream);
			}
		}
	}

	/**
	 * Copies the whole file from the start, with the same remote and local split and the same
	 * error mapping as the ranged copy. Unlike the ranged copy, it leaves a local stream open for
	 * the caller's finally to close.
	 */
	protected long copyRange(InputStream istream, ServletOutputStream ostream, String uuid, long bandwidth) throws APIException {

		if(istream instanceof LFRemoteInputStream) {
			AmosFileInputStream amosIn = null;
			try {
				LFRemoteInputStream proxy = (LFRemoteInputStream)istream;
				amosIn = AmberOSFacade.getInstance(proxy.getAmosToken()).createFileInputStream(proxy.getUrlArr());
				if (bandwidth > 0) {
					return IOUtils.limitCopyIO(amosIn, ostream, bandwidth);
				}
				else
					return IOUtils.copyIO(amosIn, ostream);
			} catch (IOException e) {
				if(e instanceof ClientAbortException) {
					throw new APIException(228, "Download fail:Client Abort (Range Download)", e);
				}
				else {
					log.error(StringUtils.objcat(uuid, e.getMessage()), e);
					throw new APIException(999, "Download error", e);
				}
			} catch (RestAPIException e) {
				switch(e.getReturnCode()) {
				case AMBERS_FLNOTF:
					throw new APIException(330, "Storage System: path file not found", e);
				case AMBERS_NOFILE:
					throw new APIException(330, "Storage System: path is not a file", e);
				case AMBERS_NOPERM:
					throw new APIException(330, "Storage System: no enought permission", e);
				}
				log.error(StringUtils.objcat(uuid, e.getMessage()), e);
				throw new APIException(999, "Download error", e);
			} finally {
				IOUtils.closeQuitely(amosIn);
			}
		} else {
			try {
				if (bandwidth > 0) {
					return IOUtils.limitCopyIO(istream, ostream, bandwidth);
				}
				else
				return IOUtils.copyIO(istream, ostream);
			} catch (IOException e) {
				if(e instanceof ClientAbortException) {
					throw new APIException(228, "Download fail:Client Abort", e);
				}
				else {
					log.error(StringUtils.objcat(uuid, e.getMessage()), e);
					throw new APIException(999, "Download error", e);
				}
			}
		}
	}

	/**
	 * Holds one inclusive byte range: start and end are byte positions, and length is the total
	 * file size that is reported after the slash in Content-Range.
	 */
	protected class Range {

		public long start;
		public long end;
		public long length;

		/**
		 * Validate range.
		 * @return true if the range is valid, otherwise false
		 */
		public boolean validate() {
			// validate has a side effect: it clamps end to the last byte before checking, so the
			// caller sees the corrected end.
			if (end >= length)
				end = length - 1;
			return (start >= 0) && (end >= 0) && (start <= end) && (length > 0);
		}

		public void recycle() {
			start = 0;
			end = 0;
			length = 0;
		}

		@Override
		public String toString() {
			StringBuilder msg = new StringBuilder("Range => ")
				.append("Start:").append(start)
				.append(", End:").append(end)
				.append(", Length:").append(length);
			return msg.toString();
		}
	}
	
	/**
	 * Blocks non-owners from a diff-trunk version that is flagged with privacy issues. This
	 * applies only when the owner's privacy feature is enabled and the owner is not a content
	 * provider. A missing BlockRiskDownload property counts as "1", which blocks the download.
	 */
	private void checkFileDiffTrunkPrivacy(HttpServletResponse rsp, String uuid, StringBuilder msg, DirectDownloadRequest ddr, AccountInfo aInfo, UserFileTable ufile, Feature feature) throws IOException, APIException{
		if (null != feature && feature.isEnable() && aInfo.getAccount() != ufile.getAccount()
				&& !GroupAwareEntryManager.getInstance().isContentProvider(ufile.getAccount())) {
			String blockRiskDownload = feature.getProperty("BlockRiskDownload"); // 1: block others download files with privacy issues
			Connection connection = null;
			try {
				// A separate connection is opened here because service has already closed its own
				// connection by the time this check runs.
				connection = ConnectionUtil.getConnection();
				ArrayList<FileDiffTrunkModel> fileDiffTrunkList = BaseFileDiffTrunkModelDAO.getInstance().findByFileidAndVersion(connection, ufile.getFileid(),ddr.getVersion());
				for (FileDiffTrunkModel fileDiffTrunk : fileDiffTrunkList) {
					// A single row of the requested version with a nonzero privacy value is enough
					// to refuse the download with code 246.
					if (fileDiffTrunk.getVersion() == ddr.getVersion() && (fileDiffTrunk.getPrivacyNorms() != 0 && (null == blockRiskDownload || "1".equals(blockRiskDownload)))) {
						DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 246);
						ddRsp.setUuid(uuid);
						ddRsp.sendResponse(ddr.getResponseURL());
						throw new APIException(246, "file has privacy issues, only file owner can't download", ReturnCode.WRELAY_PRIVER);
					}
				}
			} catch (SQLException e) {
				log.error(uuid + "BaseFileDiffTrunkModelDAO findByFileidAndVersion error", e);
				DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 999);
				ddRsp.setUuid(uuid);
				ddRsp.sendResponse(ddr.getResponseURL());
				throw new APIException(999, e);
			}finally{
				try {
					DBUtils.close(connection);
				} catch (SQLException e1) {
					int errCode = 999;
					msg.delete(0, msg.length());
					msg.append("Closing db connection error:").append(e1.getMessage());
					log.error(uuid + msg.toString(), e1);
					DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, errCode);
					ddRsp.setUuid(uuid);
					ddRsp.sendResponse(ddr.getResponseURL());
					throw new APIException(errCode, msg.toString(), e1);
				}
			}
		}
	}
	
	/**
	 * Same gate as the diff-trunk check, but it reads the privacy value from the current file row
	 * itself, so no DB access is needed.
	 */
	private void checkUserFileTablePrivacy(HttpServletResponse rsp, String uuid, DirectDownloadRequest ddr, AccountInfo aInfo, UserFileTable ufile, Feature feature) throws IOException, APIException{
		if (null != feature && feature.isEnable() && aInfo.getAccount() != ufile.getAccount()
				&& !GroupAwareEntryManager.getInstance().isContentProvider(ufile.getAccount())) {
			String blockRiskDownload = feature.getProperty("BlockRiskDownload"); // 1: block others download files with privacy issues
			if (ufile.getPrivacyNorms() != 0 && (null == blockRiskDownload || "1".equals(blockRiskDownload))) {
				DirectDownloadResponse ddRsp = new DirectDownloadResponse(rsp, 246);
				ddRsp.setUuid(uuid);
				ddRsp.sendResponse(ddr.getResponseURL());
				throw new APIException(246, "file has privacy issues, only file owner can't download", ReturnCode.WRELAY_PRIVER);
			}
		}
	}
}
