/*
 * Servlet that returns a JPEG snapshot of a video file. service builds a FetchVideoSnapshotRequest
 * and maps its APIException codes to HTTP statuses. It then either streams an existing snapshot
 * from its two stored locations or calls getVideoSnapshot. getVideoSnapshot runs the configured
 * converter to capture one frame at FETCH_START_SECONDS into a temp file and sends it, or the
 * default error image if capture fails. A captured frame is then stored through FileUpload and
 * linked to the video with CompanionFileDAO. Every APIException ends in the request attribute
 * "key.apiexception" instead of leaving service.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.util.GenerateMessageId;
import net.obmevia.dao.omnistore.CompanionFileDAO;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class FetchVideoSnapshot extends HttpServlet {
	private static Logger log=Logger.getLogger(FetchVideoSnapshot.class);
	/**
	 * Passed to the converter as the -ss offset, so the frame is taken 10 seconds into the video.
	 */
	private final int FETCH_START_SECONDS=10;//10秒起抓圖
	/**
	 * Path relative to the web application, resolved through getRealPath when no frame could be
	 * captured.
	 */
	private final String defaultPic="/images/error_image.jpg";
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		//--------------------------------------
		//檢查是否有給 uuid，如果有的話，就把它取出來放在一個str變數，
		//如果程序發生其他的問題，就能夠追蹤到。
		String uuid="";
		
		// The uuid gets a trailing ", " so it can prefix every log line; it stays empty when the
		// attribute is absent.
		if (req.getAttribute("webrelay.UUID")!=null){
			uuid=(String)req.getAttribute("webrelay.UUID")+", ";
		}
		FetchVideoSnapshotRequest vssReq=null;
		try {
			try {
				vssReq=new FetchVideoSnapshotRequest(req);
				vssReq.setUuid(uuid);
				vssReq.setRemoteAddr(req.getRemoteAddr());
				// log4j getLevel returns only an explicitly set level, so an inherited level (null
				// here) takes the debug branch.
				if (log.getLevel()==Level.INFO){
					log.info(vssReq.getUuid()+"Get VideoSnapshotRequest OK, "+vssReq.toString());
				}else{
					log.info(vssReq.getUuid()+"Get VideoSnapshotRequest OK, "+vssReq.toDebugString());
				}
			} catch (APIException e) {
				log.error(uuid+e.getMessage());
				// Maps -304 to 304, 2 to 403, 219 to 404, 417 to 417, and anything else to 500.
				switch(e.getErrorCode()){
				case -304:
					log.info(uuid+"Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					// Returning here skips the outer catch, so a cache hit is never stored as an
					// exception.
					return;
				case 2:
					rsp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
					break;
				case 219:
					rsp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
					break;
				case 417:
					rsp.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, e.getMessage());
					break;
				default:
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				}
				throw e;
			}
			
			// A null photo means no snapshot exists or the request object discarded a stale one;
			// either way one is generated.
			if (vssReq.getPhotoFile()==null){
					StringBuilder msg=new StringBuilder();
					msg.append("Video snapshot not found, preparing to create it!");
					log.info(vssReq.getUuid()+msg.toString());
					
					try {
						//--------------------------------------
						//查出此檔案擁有者的儲存類型
						long fileId=vssReq.getFileId();
						// The owner's storage type is looked up here so that FileUpload stores the
						// new snapshot in the same kind of storage.
						Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByFileOwner(fileId);
						getVideoSnapshot(vssReq, rsp, storageType);
					} catch (APIException ae2) {
						msg.delete(0, msg.toString().length());
						msg.append("Fetched video snapshot fail:").append(ae2.getMessage());
						log.error(vssReq.getUuid()+msg.toString());
						// getVideoSnapshot has already sent its error or the picture when it fails after that
						if (!rsp.isCommitted())
							rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
						//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
						throw new APIException(999,"Fetched video snapshot fail");
					}
			}else{
					//----------------------------------------------------------------
					
					log.debug(vssReq.getUuid()+"Got video snapshot file, send it back to client directly ("+vssReq.getPhotoFile().getFileid()+")");
					log.debug(vssReq.getUuid()+"Send response to client:"+vssReq.getPhotoFile().getFileid());
					StringBuilder msg=new StringBuilder();
					// Both stored locations of the snapshot are handed to DualFileInputStream
					// along with the recorded size.
					String[] loc={vssReq.getPhotoFile().getLocation1(),vssReq.getPhotoFile().getLocation2()};
					DualFileInputStream in=null;
					
					try {
						in=new DualFileInputStream(loc, vssReq.getPhotoFile().getFilesize());
						
						ResizedPhotoResponse response=new ResizedPhotoResponse(vssReq.getPhotoFile(), 
								rsp, String.valueOf(vssReq.getPreview()));
						
						// The video's time, not the snapshot's, is sent as the modification time,
						// matching the If-Modified-Since comparison made against the source file.
						response.SendResponseWithAll(in,vssReq.getPhotoFile().getRawfilename(),vssReq.getUserFile().getTime(),null, vssReq.getUserAgent());
						in.close();
						msg.append("Got video snapshot File,");
						msg.append("send it back to client directly (").append(vssReq.getPhotoFile().getFileid()).append(") OK");
						log.info(vssReq.getUuid()+msg.toString());
					} catch (Exception e) {
						IOUtils.closeQuitely(in);
						msg.delete(0, msg.toString().length());
						msg.append("Send response to client:").append(vssReq.getPhotoFile().getFileid());
						// A client abort is logged as a warning without a stack trace; sendError is
						// attempted while the response is not committed.
						if (e instanceof ClientAbortException) {
							msg.append(", Warning:Client Abort");
						}else{
							msg.append(", Error:").append(e.getMessage());
							e.printStackTrace();
						}
						log.error(vssReq.getUuid()+msg.toString());
						// sendError is skipped once the response is committed, because headers or
						// data have already gone out.
						if (!rsp.isCommitted())
							rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
						//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
						throw new APIException(999,msg.toString());
					}				
			}	
		} catch (APIException ae) {
			// Storing the exception lets service return normally while keeping the failure on the
			// request.
			req.setAttribute("key.apiexception", ae);
		}
	}

	/**
	 * Captures a frame to a temp file, sends it (or the default image) to the client, and then
	 * persists a real capture. Every failure is rethrown as APIException 999 by the outer catch,
	 * including the 220 raised when no source can be opened.
	 */
	private void getVideoSnapshot(FetchVideoSnapshotRequest vssReq, 
			HttpServletResponse rsp, Integer storageType) throws APIException {
		// A unique temp name is built from a generated id; the finally block removes the file on
		// every path.
		String tmpFileName=	System.getProperty("java.io.tmpdir")+"\\"+GenerateMessageId.Generate() + ".jpg";
		
		//檢查是否有原始檔存在，若不存在就回應錯誤
		String[] loc={vssReq.getUserFile().getLocation1(),vssReq.getUserFile().getLocation2()};
		log.debug(vssReq.getUuid()+"Fetch Original video from storage");
		try {
			//找出原始檔以執行ffmpeg
			String location=null;
			
			// Each location is probed by opening it; the first that opens is used, and open errors
			// are swallowed so the next location is tried.
			for (int i=0; i<loc.length; i++) {
				try {
					FileInputStream fi=new FileInputStream(loc[i]);
					location=loc[i];
					fi.close();
					fi=null;
					break;
				} catch (FileNotFoundException e) {
	            } catch (IOException e) {
				}
			}
			
			if (location==null){
				StringBuilder msg=new StringBuilder();
				msg.append("Can not open video source file");
				log.error(vssReq.getUuid()+msg.toString());					
				rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
				throw new APIException(220,msg.toString());
			}
			
			String snapshotName = vssReq.getUserFile().getRawfilename();
			if (snapshotName.lastIndexOf(".")>=0) {
				snapshotName= snapshotName.substring(0,snapshotName.lastIndexOf("."));
			}
			//更名為snapshot副檔名
			snapshotName += ".jpg";
			
			log.debug(vssReq.getUuid()+"Capture snapshot");
			// The converter writes a single frame (-vframes 1) in image2 format, overwriting (-y)
			// the temp file.
			StringBuilder cmd=new StringBuilder();
			cmd.append("\"").append(FileRelayAPIConfig.VIDEO_CONVERTER).append("\"");
			cmd.append(" -i \"").append(location).append("\" -r 1 ");
			cmd.append(" -ss ").append(FETCH_START_SECONDS).append(" -t 1");
			cmd.append(" -vframes 1 -y -f image2 \"").append(tmpFileName).append("\"");
			
			boolean validFormat=true;
			
			Process ps=Runtime.getRuntime().exec(cmd.toString());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new DataInputStream(new BufferedInputStream(ps
							.getErrorStream()))));
			String line = null;
			// Reading stderr to EOF waits until the converter closes it; any line containing
			// "Unknown format" marks the source as unsupported.
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("Unknown format")>0){
					validFormat=false;
				}
			}
			reader.close();
			ps=null;
			log.debug(vssReq.getUuid()+"Capture snapshot OK");
			
			File fi=null;
			boolean snapshotCreated=false;
			
			// A snapshot counts as created only if the format was accepted and the temp file
			// actually exists.
			if (validFormat){
				fi=new File(tmpFileName);
				snapshotCreated=fi.exists();
				if (!snapshotCreated){
					log.error(vssReq.getUuid()+"Fetch video snapshot fail, sending default picture");
				}
			}else{
				StringBuilder msg=new StringBuilder();
				msg.append("File (").append(vssReq.getUserFile().getFileid()).append(") ");
				// The raw file name is logged only when the level is not exactly INFO.
				if (log.getLevel()!=Level.INFO){
					msg.append(vssReq.getUserFile().getRawfilename());
				}
				msg.append(" is unsupport format!");
				log.error(vssReq.getUuid()+msg.toString());
			}
			if (!snapshotCreated){
				//如果找不到檔(有可能從來沒有北上/理論上不可能發生)
				// 或解開來的縮圖為零(有可能圖已不存在/圖片壞掉)
				fi=new File(getServletContext().getRealPath(defaultPic));
			}			
			
			// The sent name becomes the temp file's or the default image's name.
			snapshotName=fi.getName();
			
			// This record is built in memory, used for the response headers and, after a
			// successful capture, as the upload record.
			UserFileTable photoFile=new UserFileTable();
			photoFile.setAccount(vssReq.getUserFile().getAccount());
			photoFile.setParent(FileRelayAPIConfig.SYSTEM_COMPANIONFILE_ROOT);
			photoFile.setRawfilename(snapshotName);
			photoFile.setFileextension("jpg");
			photoFile.setFilesize(fi.length());
			photoFile.setStatus(0);
			photoFile.setUploadIP(vssReq.getRemoteAddr());
			photoFile.setAttribute(FileTools.makeFileAttribute());
			
			try {
				log.debug(vssReq.getUuid()+"Sending video snapshot to client");
				FileInputStream in=new FileInputStream(fi);
				
				ResizedPhotoResponse response=new ResizedPhotoResponse(photoFile, 
						rsp, String.valueOf(vssReq.getPreview()));
				
				// The default image is also sent with the video's time, so the browser may cache
				// it as the snapshot.
				response.SendResponseWithAll(in,snapshotName,vssReq.getUserFile().getTime(),null, vssReq.getUserAgent());
				in.close();
				log.info(vssReq.getUuid()+"Sent video snapshot to client OK");
				
			} catch (Exception e) {
				StringBuilder msg=new StringBuilder();
				msg.append("Sending video snapshot to client error:").append(e.getMessage());
				log.error(vssReq.getUuid()+msg.toString());
				rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
				//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
				throw new APIException(999,msg.toString());
			}
			
			// Only a real capture is persisted, so after a fallback the next request tries capture
			// again. The file size is reset to 0 before the upload.
			if (snapshotCreated){
				//--------------------------------------------
				//以幾個步驟存入
				//-------------------------------------------
				//----------------------------------------------
				//存入storage
				photoFile.setFilesize(0);
				FileUpload.FileUploadResponse fuRsp=null;
				try {
					log.debug(vssReq.getUuid()+"Saving video snapshot to storage:"+photoFile.toString());
					FileUpload.FileUploadRequest fuReq=new FileUpload.FileUploadRequest(photoFile,
							new FileInputStream(fi),
							1,FileRelayAPIConfig.RELAY_ID);
					// The current virus pattern version is read from the system variables for the
					// upload request.
					fuReq.setVirusPatternFileVersion(SystemVariablesDAO.getInstance().getValue("virus_pattern_file_version"));
					fuReq.setVirusScanEnable(FileRelayAPIConfig.VIRUS_SCAN_ENABLE);
					fuReq.setUuid(vssReq.getUuid());
					FileUpload fu=new FileUpload(fuReq,getServletContext(),storageType);
					fuRsp=fu.run();
					// Status 0 means the upload stored the file; its new id is then linked to the
					// video's file id.
					if (fuRsp.getStatus()==0){
						log.info(vssReq.getUuid()+"Saved video snapshot to storage OK, FileId:"+fuRsp.getFileId());
						try {
							//--------------------------------------------
							//建立影片與縮圖的關聯
							if (CompanionFileDAO.InsertVideoSnapshot(fuRsp.getFileId(), vssReq.getFileId())){
								log.info(vssReq.getUuid()+"Built relation between video and snapshot OK");
								fi=null;
							}else{
								StringBuilder msg=new StringBuilder();
								msg.append("Build relation between video and snapshot error");
								log.error(vssReq.getUuid()+msg.toString());
								rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
								//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
								throw new APIException(999,msg.toString());
							}					
						} catch (SQLException ex) {
							StringBuilder msg=new StringBuilder();
							msg.append("Build relation between video and snapshot error:").append(ex.getMessage());
							log.error(vssReq.getUuid()+msg.toString());
							rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
							//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
							throw new APIException(999,msg.toString());
						}
					}else{
						StringBuilder msg=new StringBuilder();
						msg.append("Saved video snapshot to storage fail, message:(");
						msg.append(fuRsp.getStatus()).append(")").append(fuRsp.getMessage());
						log.error(vssReq.getUuid()+msg.toString());
						rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
						//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
						throw new APIException(999,msg.toString());
					}					
				} catch (Exception e) {
					StringBuilder msg=new StringBuilder();
					msg.append("Saving video snapshot to storage error:").append(e.getMessage());
					log.error(vssReq.getUuid()+msg.toString());
					rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg.toString());
					//這邊的ErrorCode沒有純粹的傳回去，所以用一個999代替
					throw new APIException(999,msg.toString());
				}
			}
			fi=null;
		} catch (Exception e) {
			//如果有其他NULL值或Path錯誤之類，就會NG在這
			//還有WEBSERVER發出去的錯誤會在這邊被抓到
			log.error(vssReq.getUuid()+e.getMessage());
			throw new APIException(999,e.getMessage());
		} finally{
			// Runs after sending and uploading, so the temp file is removed only once both have
			// read it.
			File file=new File(tmpFileName);
			if (file.exists()){
				file.delete();
			}
			file=null;
		}
	}
	
}
