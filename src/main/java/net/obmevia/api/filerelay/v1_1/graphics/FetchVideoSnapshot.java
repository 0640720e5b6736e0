/*
 * Serves a JPEG snapshot of a stored video over HTTP. service builds a FetchVideoSnapshotRequest,
 * maps its APIException codes to HTTP statuses and derives the snapshot's download name from the
 * user file's raw or Base64 display name. It then either streams an already stored companion photo
 * from its two locations or calls getVideoSnapshot. getVideoSnapshot asks the video snapshot
 * processor for a frame, falling back to a bundled default image, sends the bytes to the client,
 * and only afterwards stores them and inserts a companion file row so later requests take the
 * stored-photo path. APIExceptions that reach service's outer catch are kept in a request
 * attribute and not thrown to the container.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.brireria.cloud.amos.processor.client.AmosVideoSnapshotInputStream;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FetchVideoSnapshot extends HttpServlet {
	
	/**
	 * Return codes handed to the snapshot stream; the same two codes are handled in
	 * getVideoSnapshot by sending the default picture instead of an error.
	 */
	private static final ReturnCode[] STOP_CODE = new ReturnCode[] {
		ReturnCode.AMBERS_FMTERR, ReturnCode.AMBERS_TRNFIL };
	
	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(FetchVideoSnapshot.class);
	
	/**
	 * Path relative to the web application root, resolved through getRealPath when no snapshot
	 * could be produced.
	 */
	private final String defaultPic = "/images/error_image.jpg";
	
	/**
	 * Relay identifier passed to AmosFileOutputStream when a new snapshot is written to storage.
	 */
	private String RELAY_ID = FileRelayAPIConfig.RELAY_ID;
	
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		StringBuilder msg = new StringBuilder();
		String uuid = "";
		// The optional per-request UUID attribute becomes a log prefix ending in ", " so every log
		// line of one request can be correlated; without it the prefix is empty.
		if(req.getAttribute("webrelay.UUID")!=null){
			uuid = (String)req.getAttribute("webrelay.UUID") + ", ";
		}
		log.info(uuid +"FetchVideoSnapshot (v1.1) Start");
		AmberOSToken amosToken = null;
		try {
			FetchVideoSnapshotRequest vssReq = null;
			try {
				// The token is fetched before parsing because the request object uses it, and the
				// same token is reused for reading stored photos and for the snapshot processor.
				amosToken = AmosUtils.getAmosToken(getServletContext());
				vssReq = new FetchVideoSnapshotRequest(req, amosToken, log, uuid);

				vssReq.setRemoteAddr(req.getRemoteAddr());
				
				log.info(vssReq.getUuid() + "Get VideoSnapshotRequest OK, " + vssReq.toString((log.getLevel() != Level.INFO)));
														
			} catch (APIException e) {
				// Maps request-parsing failures to HTTP statuses: 2 to 403, 417 to 417, 219 to
				// 404, anything else to 500.
				switch (e.getErrorCode()) {
				// A -304 code means the browser's cached copy is still valid, so 304 is sent and
				// the method returns without logging an error or setting the exception attribute.
				case -304:
					log.info(uuid + "Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				case 2:
					rsp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
					break;
				case 417:
					rsp.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, e.getMessage());
					break;
				case 219:
					rsp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
					break;
				default:
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				}
				
				log.error(uuid + e.getMessage());
				// Rethrown so the outer catch stores it under key.apiexception after the error
				// status has already been sent.
				throw e;
			} 
			
			//Get video snapshot file name
			if(vssReq.getUserFile().getDisplay()!=null 
					&& vssReq.getUserFile().getDisplay().length()>0){
				try{
					// A raw file name that is null or empty is rebuilt by Base64-decoding the
					// display name as UTF-8, and it is written back into the user file.
					if(vssReq.getUserFile().getRawfilename()==null ||
							vssReq.getUserFile().getRawfilename().length()==0){
						vssReq.getUserFile().setRawfilename(
								new String(Base64.decodeFast(vssReq.getUserFile().getDisplay()), "UTF8"));
					}
					String fileName = vssReq.getUserFile().getRawfilename();
					// Strips the last extension and appends jpg, e.g. "clip.mp4" gives pos 4 and
					// "clip.jpg". "noext" gives "noext.jpg", and ".hidden" has pos 0, so it stays
					// whole and becomes ".hidden.jpg".
					int pos = fileName.lastIndexOf(".");
					if(pos>0)
						fileName = fileName.substring(0, pos);
					vssReq.setPhotoFileName(fileName + "." + "jpg");
				}catch(UnsupportedEncodingException e){
					msg.delete(0, msg.length());
					msg.append("(").append(vssReq.getFileId()).append(")");
					msg.append("Base64 decode file name error:").append(e.getMessage());
					log.error(uuid + msg.toString());
					CompanionResponse response = new CompanionResponse(null, rsp);
					response.SendResponseNone();
					throw new APIException(999, "Base64 decode file name error:"+e.getMessage());
				}
			}
			
			// No stored companion photo means the snapshot must be generated now; storageType is
			// looked up by the file's owner and later decides where the new snapshot is written.
			if (vssReq.getPhotoFile() == null) {
				msg.delete(0, msg.length());
				msg.append("Video snapshot not found, preparing to create it!");
				log.info(vssReq.getUuid()+msg.toString());
				try{
					long fileId = vssReq.getFileId();					
					Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByFileOwner(fileId);
					this.getVideoSnapshot(vssReq, rsp, amosToken, storageType);
				}catch(APIException ae2){
					msg.delete(0, msg.toString().length());
					msg.append("Fetched video snapshot fail:").append(ae2.getMessage());
					log.error(vssReq.getUuid()+msg.toString());
					// getVideoSnapshot has already sent its error or the picture when it fails after that
					if (!rsp.isCommitted())
						rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
					// getVideoSnapshot sends its own error or picture before failing, so the 500
					// above is sent only while the response is still uncommitted.
					throw new APIException(999, "Fetched video snapshot fail");
				}
				return;
			}else { //直接送檔案至Client端

				msg.delete(0, msg.length());
				msg.append("Got video snapshot file (").append(vssReq.getPhotoFile().getCompanionID()).append(")");
				msg.append(" send to client directly ");
				AmosFileInputStream in = null;
				// Both stored locations are converted to HTTP URLs and passed together to the
				// input stream.
				String location1 = AmberOSUtils.smbPath2AmosHttpURL(
						FileRelayAPIConfig.AMOS_URL_PATTERN, vssReq.getPhotoFile().getLocation1());
				String location2 = AmberOSUtils.smbPath2AmosHttpURL(
						FileRelayAPIConfig.AMOS_URL_PATTERN, vssReq.getPhotoFile().getLocation2());
				
				try {
					in = AmberOSFacade.getInstance(amosToken).createFileInputStream(
							new String[]{location1, location2});
					// The preview flag is passed as a string. The stored photo is sent under the
					// derived .jpg name with the user file's last scan time.
					CompanionResponse response = new CompanionResponse(vssReq.getPhotoFile(), rsp, String.valueOf(vssReq.getPreview()));
					if (response.SendResponseWithAll(in, vssReq.getPhotoFileName(), 
						vssReq.getUserFile().getLastScanTime(), null, vssReq.getUserAgent(), vssReq.isForceUrlEncode()).isSucceed()) {
						msg.append("successful!");
						log.info(uuid + msg.toString());
					} else {
						msg.append("fail!");
						log.error(uuid + msg.toString());
					}						
				} catch (Exception e) {
					// A client abort is still logged as an error; 500 is sent while the response is not committed.
					if (e instanceof ClientAbortException){
						msg.append(", ").append("Warning:Client Abort");
					} else{
						msg.append(", ").append("Error:").append(e.getMessage());
					}
					log.error(vssReq.getUuid()+msg.toString(), e);
					if (!rsp.isCommitted())
						rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
					// Any failure here becomes code 999 carrying the accumulated message, so the
					// outer catch records it.
					throw new APIException(999, msg.toString());
				} finally {
					IOUtils.closeQuitely(in);
				}
			}		

		} catch (APIException ae) {
			// Request attribute through which the failure is exposed after service returns.
			req.setAttribute("key.apiexception", ae);
		} finally {
			log.info(uuid +"Complete!");
		}
	}
	
	private void getVideoSnapshot(FetchVideoSnapshotRequest vssReq, HttpServletResponse rsp, 
			AmberOSToken amosToken, Integer storageType) throws APIException{
		// The snapshot is cut from the original video, not from the missing photo, so the user
		// file's two locations are used.
		String[] loc = new String[]{vssReq.getUserFile().getLocation1(), vssReq.getUserFile().getLocation2()};

		// 取original video來產生縮圖

		log.debug(vssReq.getUuid() + "Fetch Original video from storage");
		String[] urlArr = new String[loc.length];
		// Each location is formatted with the processor URL pattern, keeping the same order as
		// loc.
		for (int i = 0; i < urlArr.length; i++) {
			urlArr[i] = AmosProcUtils.formatAmosURL(
					FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN, loc[i]);
		}

		// 製作出縮圖
		AmosVideoSnapshotInputStream in = null;
		// Starts true and is cleared only when the processor reports a RestAPIException; it
		// decides between real bytes and the default picture, and whether anything is stored.
		boolean snapshotCreated = true;
		byte[] bufSnapshot = new byte[0];
		try {
			log.debug(vssReq.getUuid() + "Capture snapshot");
			try {
				List<HttpUtil.NameValuePair> paramList = new ArrayList<HttpUtil.NameValuePair>();

				// The fss parameter is sent only for non-negative values; a negative value leaves
				// the processor parameter list empty.
				if (vssReq.getFss() >= 0)
					paramList.add(new HttpUtil.NameValuePair("fss", String
							.valueOf(vssReq.getFss())));

				in = new AmosVideoSnapshotInputStream(amosToken,
						"processor/videosnapshot",
						urlArr, paramList, STOP_CODE);

				// 縮好的圖存到機上(記憶體上)
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The whole snapshot is buffered in memory because the same bytes are sent to the
				// client and then copied to storage.
				IOUtils.copyIO(in, baos);
				bufSnapshot = baos.toByteArray();
			} catch (IOException ioe) {
				String msg = ioe.getMessage();
				log.error(StringUtils.strcat(
						vssReq.getUuid(), msg));
					// An I/O failure while reading the snapshot sends 500 and throws code 220; the
					// outer catch of this method rewraps it as 999 with the same message.
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
					throw new APIException(220, msg);
			} catch (RestAPIException re) {
				snapshotCreated = false;// 沒縮圖成功
	
				// File-not-found and source I/O errors send 500 and end the request. Unsupported
				// format, untranscoded files and any other return code only log here, so the
				// default picture is sent.
				if (ReturnCode.AMBERS_FLNOTF == re.getReturnCode()) {
					String msg = "File Not Found";
					log.error(StringUtils.strcat(
						vssReq.getUuid(), msg));
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					throw new APIException(219, msg);
				} else if (ReturnCode.APIEXP_IO_ERR == re.getReturnCode()) {
					String msg = "Can not open video source file";
					log.error(StringUtils.strcat(
						vssReq.getUuid(), msg));
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					throw new APIException(219, msg);
				} else if (ReturnCode.AMBERS_FMTERR == re.getReturnCode()) {
					String msg = StringUtils.strcat(
							vssReq.getUuid(), "File id=(", String.valueOf(vssReq.getUserFile().getFileid()),
							") is unsupport format!");
					log.error(msg);

					log.error(StringUtils.strcat(vssReq.getUuid(), "Fetch video snapshot fail, sending default picture"));
				} else if (ReturnCode.AMBERS_TRNFIL == re.getReturnCode()) {
					String msg = StringUtils.strcat(
							vssReq.getUuid(), "File id=(", String.valueOf(vssReq.getUserFile().getFileid()),
							")'s snapshot not created!");
					log.error(msg);

					log.error(StringUtils.strcat(vssReq.getUuid(), "Fetch video snapshot fail, sending default picture"));

				} else {
					String msg = StringUtils.strcat(
							vssReq.getUuid(), "re.getReturnCode() "+re.getReturnCode() +" File id=(", String.valueOf(vssReq.getUserFile().getFileid()),
							")'s snapshot not created!");
					log.error(msg);

					log.error(StringUtils.strcat(vssReq.getUuid(), "Fetch video snapshot fail, sending default picture"));

				}
			} finally {
				IOUtils.closeQuitely(in);
			}

			// 取得回傳進來的圖檔後要轉存到storage
			long picFileSize = bufSnapshot.length;
			String snapshotName = vssReq.getPhotoFileName();
			log.info(vssReq.getUuid() + "snapshotCreated " + snapshotCreated );

			// For the fallback, the name, size and bytes all come from the default image file, so
			// the response describes that image rather than the requested .jpg name.
			if (!snapshotCreated) {
				File file = new File(this.getServletContext().getRealPath(
						defaultPic));

				snapshotName = file.getName();

				picFileSize = file.length();
				
				//read file into memory
				FileInputStream defPicIn = null;
				try {
					defPicIn = new FileInputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					IOUtils.copyIO(defPicIn, baos);
					bufSnapshot = baos.toByteArray();
				} finally {
					IOUtils.closeQuitely(defPicIn);
				}
			}
			// Companion record for the new snapshot, linked to the original file id and graphic
			// type; its locations are filled in only after storage succeeds.
			CompanionFileModal photoFile = new CompanionFileModal();
			photoFile.makeClean();
			photoFile.setOrigFileId(vssReq.getFileId());
			photoFile.setType(vssReq.getGraphicType());
			photoFile.setFileSize(picFileSize);
			photoFile.setState(2);

			try {
				log.debug(vssReq.getUuid() + "Sending video snapshot to client");
				
				ByteArrayInputStream inSnapshot = new ByteArrayInputStream(bufSnapshot);
								
				CompanionResponse response = new CompanionResponse(photoFile,
								rsp, String.valueOf(vssReq.getPreview()));
				
				if (response.SendResponseWithAll(inSnapshot, snapshotName, vssReq
						.getUserFile().getLastScanTime(), null,
						vssReq.getUserAgent(), vssReq.isForceUrlEncode()).isSucceed()) {
					log.info(vssReq.getUuid() + "Sent video snapshot to client OK");
				} else {
					log.error(vssReq.getUuid() + "Send response fail (image)");
				}
				// Closed only on the success path; a ByteArrayInputStream holds no external
				// resource.
				inSnapshot.close();
					
				} catch (Exception e) {
					String msg = StringUtils.strcat(
							"Sending video snapshot to client error:", e.getMessage());
					log.error(StringUtils.strcat(
						vssReq.getUuid(), msg));
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
					throw new APIException(999, msg);
				}
				// A default picture is never stored or recorded, so the next request tries to
				// generate a real snapshot again.
				if(!snapshotCreated){
					return;
				}

				// 供以後client端要求縮圖時，可以直接送出而不必每次都要去重新做縮圖
				// copy video snapshot files to the storage
				AmosFileOutputStream fo = null;
				// Virus scanning is turned off for this write, and close(true) finishes the
				// upload, after which the stream reports its locations.
				try {
					fo = new AmosFileOutputStream(
							RELAY_ID, 
							"WebRelay_Tmp",
							vssReq.getUuid(),
							getServletContext(), 
							"WebRelay_CompanionFile",
							storageType);
					fo.setScanVirus(false);
					IOUtils.copyIO(new ByteArrayInputStream(bufSnapshot), fo);
					fo.close(true);
					log.info(StringUtils
						.strcat(
								vssReq.getUuid(),
								"Copy video snapshot files to storage successful!"));
				} catch (IOException e) {
					log.info(StringUtils
							.strcat(vssReq.getUuid(), "error:", e.getMessage()));
					IOUtils.closeQuitely(fo);
					// A storage failure is only logged, because the client already has its
					// picture; no database row is written, so the snapshot is generated again next
					// time.
					return;
				}

				photoFile.setLocation1(fo.getLocation1());
				photoFile.setLocation2(fo.getLocation2());
				// 將此縮圖資料庫紀錄寫入CompanionFile table
				// for next request
				log.debug(StringUtils.strcat(vssReq.getUuid(),
						"Insert video snapshot file (",
								vssReq.getGraphicType(), ") into CompanionFileTable "));
				// A connection failure is logged and the method returns; the client response is
				// unaffected.
				Connection conn = null;
				try {
					conn = ConnectionUtil.getConnection();
				} catch (SQLException e) {
					log.error(StringUtils
							.strcat(vssReq.getUuid(),
									"Open db connection error:",
									e.getMessage()));
					return;
				}
				try {
					// A positive count from insert means the row was written. Insert errors and
					// close errors are logged without reaching the client.
					if (photoFile.insert(conn) > 0) {
						log.info(StringUtils.strcat(vssReq.getUuid(), "successful!"));
					} else {
						log.error(StringUtils.strcat(vssReq.getUuid(), "fail!"));
					}
				} catch (SQLException e) {
					log.error(StringUtils.strcat(vssReq.getUuid(), "error:", e.getMessage()));
				} finally {
					try {
						DBUtils.close(conn);
					} catch (SQLException e) {
						log.error(StringUtils
								.strcat(vssReq.getUuid(),
										"Closing db connection error:",
										e.getMessage()));
					}
				}
				
		} catch (Exception e) {
			// Every exception here, including the APIExceptions thrown above, is rethrown as code
			// 999 with the original message, so service sees only 999 from this method.
			throw new APIException(999, e.getMessage());
		}	
	}
}
