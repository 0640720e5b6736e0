/*
 * Accepts a multipart form that uploads files into a folder for a user and answers through
 * ServletUploadResponse. Parts are handled in arrival order: form fields set credentials from the
 * encrypted "v" field, the folder, display value, panel id and response URL, so they must precede
 * any file part that needs them. The first file part obtains a token with relay addresses
 * attached, and each file is streamed to FastUploadOutputStream with retries. A final code 0
 * response carries the last uploaded file id, or -1 when none; non-multipart requests get nothing
 * written.
 */
package net.obmevia.api.filerelay;

import com.zallenor.api.filerelay.FastUploadOutputStream;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.api.servicegateway.TokenManager;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.FileRelayConfigDAO;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class ServletUpload extends HttpServlet {

	private static Logger log = Logger.getLogger(ServletUpload.class);

	/**
	 * Parts up to 1 MiB (1048576 bytes) stay in memory; larger ones are written to the JVM temp
	 * directory.
	 */
	private static final int BUFFERSIZE = 1024 * 1024;
	/**
	 * 200 MiB per file, 209715200 bytes; the int product stays below Integer.MAX_VALUE before
	 * widening to long.
	 */
	private static final long MAXFILESIZE = 1024 * 1024 * 200;
	private static final String tmpPath = System.getProperty("java.io.tmpdir");

	/**
	 * MAX_RETRY caps attempts per file and MAX_ERRNTIMES caps counted failures; the retry loop
	 * below combines them.
	 */
	private static final int MAX_RETRY = 10;
	private static final int MAX_ERRNTIMES = 3;

	/** process only if its multipart content */
	@SuppressWarnings("unchecked")
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		log.info("Servlet Upload Start");
		req.setCharacterEncoding("UTF-8");
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		if (isMultipart) {
			// Set only by the "u" field, so responses sent before that field is read, including
			// every parse error response, go out with null.
			String responseURL = null;
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// maximum size that will be stored in memory
			factory.setSizeThreshold(BUFFERSIZE);
			// the location for saving data that is larger than
			// getSizeThreshold()
			File fiTmp = new File(tmpPath);
			factory.setRepository(fiTmp);

			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			// maximum size before a FileUploadException will be thrown
			upload.setFileSizeMax(MAXFILESIZE);
			List<FileItem> items = null;

			try {
				// The whole request is parsed before any part is handled; a file above MAXFILESIZE
				// throws FileSizeLimitExceededException here.
				items = upload.parseRequest(req);
				if (items != null) {

					String userId = null;
					String pwd = null;
					String hashPwd = null;
					String folderId = null;
					String folderDisplay = null;

					String panelId = null;
					
					String dValue = "";
					
					// Stays -1 unless an upload completes; later files overwrite it, so the final
					// response reports only the last one.
					long fileId = -1;

					Token token = null;

					Iterator<FileItem> iter = items.iterator();
					while (iter.hasNext()) {
						FileItem item = iter.next();
						// Field Process
						if (!item.isFormField()) {
							// Credentials must already be known when a file part arrives: a
							// non-blank userId and at least one non-blank pwd or hashPwd,
							// otherwise the request ends with code 2.
							if (userId == null || userId.trim().length() == 0
									|| ((pwd == null || pwd.trim().length() == 0) && (hashPwd == null || hashPwd
											.trim().length() == 0))) {
								String errMsg = "UserId or password is empty!";
								log.warn(errMsg);
								ServletUploadResponse sur = new ServletUploadResponse(
										rsp, String.valueOf(2), errMsg,
										folderId, panelId, folderDisplay);
								sur.sendResponse(responseURL);
								return;
							}

							// process only file upload - discard other form
							// item types
							String fileName = item.getName();
							// A full client path may be sent; stripping after the last backslash
							// and then the last slash turns "C:\docs\a.txt" or "home/u/a.txt" into
							// "a.txt".
							int pos = fileName.lastIndexOf("\\");
							if (pos >= 0) {
								fileName = fileName.substring(pos + 1);
							}

							pos = fileName.lastIndexOf("/");
							if (pos >= 0) {
								fileName = fileName.substring(pos + 1);
							}

							// The token is requested once and reused for every later file part in
							// the same request.
							if (token == null) {
								try {
									token = TokenManager.requestClearNewToken(
											FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE,
											userId, pwd, hashPwd);
									// Check FileRelay/InfoRelay
									try {
										String filerelay = FileRelayConfigDAO
												.getPrivateFileRelayIP(token
														.getToken());
										String inforelay = FileRelayConfigDAO
												.getPrivateInfoRelayIP(token
														.getToken());
										token.setFilerelay(filerelay);
										token.setInforelay(inforelay);
									} catch (SQLException e) {
										// A relay lookup failure is answered with the message
										// alone, through the constructor that takes no code.
										log.warn("Set FileRelay/InfoRelay IP Error :"
												+ e.getMessage());
										ServletUploadResponse sur = new ServletUploadResponse(
												rsp, e.getMessage(), folderId,
												panelId, folderDisplay);
										sur.sendResponse(responseURL);
										return;
									}
								} catch (APIException e) {
									log.warn("Get FileRelay/InfoRelay IP Error :"
											+ e.getMessage());
									ServletUploadResponse sur = new ServletUploadResponse(
											rsp, String.valueOf(2),
											e.getMessage(), folderId, panelId,
											folderDisplay);
									sur.sendResponse(responseURL);
									return;
								}
							}

							if (token != null) {
								try {
									FastUploadOutputStream uo = new FastUploadOutputStream(
											token, folderId, fileName);

									InputStream in = item.getInputStream();
									int errTimes = 0;
									// Attempts go on until one completes and breaks out or a
									// failure is rethrown; any failure on the tenth attempt is
									// rethrown because i is no longer below MAX_RETRY.
									for (int i = 1; i <= MAX_RETRY; i++) {
										try {
											// a retry sends the file again from its first byte as a new upload
											if (i > 1) {
												in.close();
												uo = new FastUploadOutputStream(token, folderId, fileName);
												in = item.getInputStream();
											}
											log.info("Upload file to server (File:"
													+ fileName
													+ ", Folder:"
													+ folderId
													+ ")");
											byte[] buf = new byte[4096];
											int ret = 0;
											long len = 0;
											while (-1 != (ret = in.read(buf))) {
												uo.write(buf, 0, ret);
												len += ret;
											}
											uo.flush();
											uo.close();
											in.close();

											// The id is read only after flush and close have
											// returned without error.
											fileId = uo.getFileId();
											log.info("Upload file to server (File:"
													+ fileName
													+ ", Folder:"
													+ folderId
													+ ", FileId:"
													+ fileId
													+ ") OK");
											break;
										} catch (Exception ex) {
											// A failure counts toward MAX_ERRNTIMES unless its
											// cause is an APIException with error code 0, which
											// may be retried up to MAX_RETRY attempts. Example:
											// counted failures on attempts 1 to 3 raise errTimes
											// to 3, so a counted failure on attempt 4 is rethrown.
											boolean retry = false;
											Throwable t = ex.getCause();
											if (t instanceof APIException) {
												APIException ae = (APIException) t;
												retry = ae.getErrorCode() == 0;
											}
											if (i < MAX_RETRY
													&& errTimes < MAX_ERRNTIMES) {
												StringBuilder sbMsg = new StringBuilder();
												sbMsg.append(
														"Upload file to server (File:")
														.append(fileName);
												sbMsg.append(", Folder:")
														.append(folderId);
												sbMsg.append(") error, retry ")
														.append(i)
														.append(":")
														.append(ex.getMessage());
												sbMsg.append(", Undecode fileName:").append(dValue);
												log.warn(sbMsg.toString());
												if (!retry) {
													errTimes++;
												} else {
													if (((APIException) t)
															.getErrorCode() != 0) {
														errTimes++;
													}
												}
											} else {
												// Out of attempts: an APIException cause is rethrown
												// by itself, any other failure as caught, and both
												// reach the handler below.
												in.close();
												if (t instanceof APIException) {
													throw (APIException) t;
												} else {
													throw ex;
												}
											}
										}
									}
								} catch (Exception e) {
									StringBuilder sbMsg = new StringBuilder();
									sbMsg.append("Upload file to server (File:")
											.append(fileName);
									sbMsg.append(", Folder:").append(folderId);
									sbMsg.append(") error:").append(
											e.getMessage());
									sbMsg.append(", Undecode fileName:").append(dValue);
									log.warn(sbMsg.toString());
									e.printStackTrace();
									
									ServletUploadResponse sur = null;
									Throwable t = e.getCause();
									// When the caught exception's cause is an APIException, its
									// code and message go into the response; otherwise only the
									// message is sent.
									if( t instanceof APIException ){
										APIException ae = (APIException)t;
										sur = new ServletUploadResponse(rsp,
												String.valueOf(ae.getErrorCode()), ae.getMessage(), folderId, panelId,
												folderDisplay);
									}else{
										sur = new ServletUploadResponse(rsp,
													e.getMessage(), folderId, panelId,
													folderDisplay);
									}
									sur.sendResponse(responseURL);
									return;
								}
							}
						} else {
							// Process other fields
							String fieldName = item.getFieldName();

							String value = item.getString();
							StringBuilder sb = new StringBuilder();
							sb.append(fieldName);
							sb.append(":");
							// The credential field "v" is masked in the log; every other field
							// value is logged as received.
							sb.append(fieldName.equals("v") ? "***" : value);
							log.info(sb.toString());

							// Only "v" is matched exactly; parent, d, p and u are matched ignoring
							// case, and unknown fields are only logged.
							if (fieldName.equals("v")) {
								String[] userData = null;
								String decodeValue = null;
								try {
									AESCipher cipher = AESCipher
											.getInstance("AES_KEY_PLACEHLD"
													.getBytes());
									// Decoding runs URL-decode, then Base64, then AES decrypt;
									// dValue keeps the URL-decoded text for later upload error
									// logs.
									dValue = URLDecoder.decode(value, "UTF-8");
									decodeValue = new String(cipher.decrypt(Base64
											.decode(dValue)));
								} catch (CryptoException e) {
									// Only CryptoException is handled here, answered with code 2.
									log.warn("Decode Error:" + e.getMessage());
									e.printStackTrace();
									ServletUploadResponse sur = new ServletUploadResponse(
											rsp, String.valueOf(2),
											e.getMessage(), folderId, panelId,
											folderDisplay);
									sur.sendResponse(responseURL);
									return;
								}
								// The plain text holds lines of user id, password and an optional
								// hash; with fewer than two lines the field is ignored and
								// credentials stay unset, so a later file part fails the
								// credential check.
								userData = decodeValue.split("\n");
								if( userData==null || userData.length < 2 ){
									continue;
								}
								userId = userData[0];
								pwd = userData[1];
								if (userData.length > 2) {
									hashPwd = userData[2];
								}
								log.info("userId:" + userId);
								continue;
							} else if (fieldName.equalsIgnoreCase("parent")) {
								folderId = value;
								continue;
							} else if (fieldName.equalsIgnoreCase("d")) {
								folderDisplay = value;
								continue;
							}else if ( fieldName.equalsIgnoreCase("p") ) {
								panelId = value;
								continue;
							} else if ( fieldName.equalsIgnoreCase("u") ) {
								responseURL = value;
								continue;
							}
						}
					}
					ServletUploadResponse sur = new ServletUploadResponse(rsp,
							String.valueOf(0), "Successful", folderId,
							panelId, folderDisplay, fileId);
					sur.sendResponse(responseURL);
					return;
				}
			} catch (FileUploadBase.FileSizeLimitExceededException e) {
				// Parse limit errors map to codes 221 and 222 and any other parse error to 999,
				// all without folder, panel or display values because no field has been read yet.
				log.warn("File size has exceed limits");
				ServletUploadResponse sur = new ServletUploadResponse(rsp,
						String.valueOf(221), e.getMessage(), null,
						null, null);
				sur.sendResponse(responseURL);
				return;
			} catch (FileUploadBase.SizeLimitExceededException e) {
				log.warn("Total upload size has exceed daily upload limits");
				ServletUploadResponse sur = new ServletUploadResponse(rsp,
						String.valueOf(222), e.getMessage(), null, null,
						null);
				sur.sendResponse(responseURL);
				return;
			} catch (FileUploadException e) {
				log.warn("General Error:" + e.getMessage());
				ServletUploadResponse sur = new ServletUploadResponse(rsp,
						String.valueOf(999), e.getMessage(), null, null,
						null);
				sur.sendResponse(responseURL);
				return;
			}
		}
	}
}
