/*
 * Serves a resized JPEG copy of a stored user photo over HTTP. service builds a request object,
 * checks the size type and image extension, and derives the download name. If a companion photo
 * already exists, service streams it from storage. Otherwise doThumbnail turns the original's two
 * locations into processor URLs, and makeThumbnai resizes, stores, streams and records the new
 * copy. Most failures send an empty response and raise an APIException, which service catches and
 * keeps on the request under "key.apiexception" instead of letting it escape. A per-thread bench
 * timer starts in service, is marked at each stage and is logged in its final block.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.brireria.cloud.amos.processor.client.AmosResizedPhotoInputStream;
import com.brireria.utils.ACBenchTimer;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.AmosProcUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.graphics.Thumbnail;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DirectResizedPhoto extends HttpServlet {
	private static Logger log=Logger.getLogger(DirectResizedPhoto.class);
	/**
	 * Every entry has a dot on both sides, so looking up "." + extension + "." matches only whole
	 * entries.
	 */
	private final String INCLUDE_IMAGE_EXT=".jpg.bmp.gif.png.jp2.jpeg.giff.";
	/**
	 * Resource path inside the web application, decoded in place of the processor result when
	 * reading that result throws IIOException.
	 */
	private static final String DEFAULT_PIC = "/images/sh_filesicon_small_pic.jpg";
	
	/**
	 * Overriding service means every HTTP method reaches this same handling, not only GET.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		// When the attribute is set, it becomes an "id, " prefix on every log line of this
		// request; otherwise the prefix is empty.
		String uuid = "";
		if (req.getAttribute("webrelay.UUID") != null)
			uuid = (String)req.getAttribute("webrelay.UUID") + ", ";
		DirectResizedPhotoRequest rpReq = null;
		log.info(uuid + "DirectResizedPhoto (v1.1) Start");
		StringBuilder msg=new StringBuilder();
		AmberOSToken amosToken = null;
		ACBenchTimer.initAndStartThreadTimer("resizephoto");
		try {
			try{
				amosToken = AmosUtils.getAmosToken(getServletContext());
				rpReq = new DirectResizedPhotoRequest(req, amosToken, log, uuid);
				ACBenchTimer.markThreadTimer("read db");
				rpReq.setRemoteAddr(req.getRemoteAddr());
				// The flag is true whenever this logger's own level is not INFO, including when no
				// level is set on it and getLevel returns null.
				log.info(uuid + "Get ResizedPhotoRequest OK, " + rpReq.toString(log.getLevel() != Level.INFO));
			}catch(APIException e){
				switch (e.getErrorCode()) {
				// Code -304 means the browser copy can be used: a 304 status is sent and the
				// method returns without storing an exception, though the outer finally still logs
				// and flushes the timer.
				case -304:
					log.info(uuid + "Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				default:
					log.error(uuid + e.getMessage());
					new CompanionResponse(null,rsp).SendResponseNone();
					// The rethrown exception is caught by the outer catch below, so it only ends
					// up as a request attribute.
					throw e;
				}
			}
			
			// Valid values run from 0 to count minus one; with a count of 4, the values 0 to 3
			// pass and both -1 and 4 are rejected with code 3.
			if(rpReq.getSizeType()<0 || rpReq.getSizeType()>Thumbnail.getThumbSizeTypeCount()-1){
				msg.delete(0, msg.length());
				msg.append("Size type range is 0 to ").append(Thumbnail.getThumbSizeTypeCount()-1).append("!");
				log.error(uuid + msg.toString());
				new CompanionResponse(null,rsp).SendResponseNone();
				throw new APIException(3,msg.toString());
			}

			// The whole renaming block runs only when the display value is non-empty; otherwise
			// the photo file name is left as the request object set it.
			if(rpReq.getUserFile().getDisplay()!=null && rpReq.getUserFile().getDisplay().length()>0)
			try {
				// A missing raw name is rebuilt by Base64-decoding the display value as UTF-8 and
				// is written back onto the user file.
				if(rpReq.getUserFile().getRawfilename()==null || rpReq.getUserFile().getRawfilename().length()==0)
					rpReq.getUserFile().setRawfilename(new String(Base64.decodeFast(rpReq.getUserFile().getDisplay()),"UTF8"));
				//Name the resized photo after the original file
				String fileName=rpReq.getUserFile().getRawfilename();
				// For example, raw name "holiday.png" with photo size type 2 becomes
				// "S2_holiday.jpg"; ".profile" has its dot at index 0, so nothing is stripped and
				// it becomes "S2_.profile.jpg".
				int pos=fileName.lastIndexOf(".");
				if(pos>0) fileName=fileName.substring(0,pos);
				rpReq.setPhotoFileName("S"+rpReq.getPhotoSizeType()+"_"+fileName+"."+"jpg");
			} catch (UnsupportedEncodingException e) {
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(")");
				msg.append("Base64 decode file name error:").append(e.getMessage());
				log.error(uuid + msg.toString());
				new CompanionResponse(null,rsp).SendResponseNone();
				throw new APIException(999, "Base64 decode file name error:" + e.getMessage());
			}
			
			String fileextension = rpReq.getUserFile().getFileextension();
			// A null or empty extension is rejected with code 227 before the list lookup.
			if(fileextension==null || fileextension.length()<=0){
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(")");
				msg.append("File type is not support");
				log.error(uuid + msg.toString());
				new CompanionResponse(null,rsp).SendResponseNone();
				throw new APIException(227,"File type is not support");
			}
			// For example, "PNG" becomes ".png." and is found, while "if" becomes ".if.", which
			// matches no entry even though "gif" contains it.
			StringBuilder ext = new StringBuilder(".");
			ext.append(fileextension.toLowerCase()).append(".");
			if (INCLUDE_IMAGE_EXT.indexOf(ext.toString()) < 0) {
				msg.append("(").append(rpReq.getFileId()).append(")");
				msg.append("File type is not support");
				log.error(uuid + msg.toString());
				new CompanionResponse(null,rsp).SendResponseNone();
				throw new APIException(227,"File type is not support");
			}

			if(rpReq.getPhotoFile()==null){
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(")");
				msg.append("SubsidiaryPhoto file not found, preparing to create it!");
				log.info(uuid + msg.toString());
				
				long fileId = rpReq.getFileId();
				// The storage type of the file's owner is passed through to the output stream that
				// stores the new thumbnail.
				Integer storageType = WebAccountInfoManager.getInstance().getStorageTypeByFileOwner(fileId);

				if(!doThumbnail(rpReq,rsp,storageType)){
					msg.delete(0, msg.toString().length());
					msg.append("(").append(rpReq.getFileId()).append(")");
					msg.append("Do picture thumbnail fail");
					log.error(uuid + msg.toString());
					new CompanionResponse(null,rsp).SendResponseNone();
					throw new APIException(999,"Do picture thumbnail fail");
				}
			} else {
				log.debug(uuid + "(" + rpReq.getFileId() + ")Got subsidiaryPhoto File, send it back to client directly ("
						+ rpReq.getPhotoFile().getCompanionID() + ")");
				log.debug(uuid + "(" + rpReq.getFileId() + ")Send response to client:" + rpReq.getPhotoFile().getCompanionID());
				msg.delete(0, msg.length());
				// Both stored locations are converted to HTTP URLs and handed to one input stream
				// together.
				String[] loc = {rpReq.getPhotoFile().getLocation1(), rpReq.getPhotoFile().getLocation2()};
				InputStream in = null;
				try {
					String url1 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc[0]);
					String url2 = AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc[1]);
					in = AmberOSFacade.getInstance(amosToken).createFileInputStream(new String[]{url1, url2});
					ACBenchTimer.markThreadTimer("amos get image");
					// The response gets the companion record, the preview flag as a string, the
					// original's last scan time, the user agent and the force-URL-encode flag.
					new CompanionResponse(rpReq.getPhotoFile(), rsp, String.valueOf(rpReq.getPreview())).SendResponseWithAll(in, rpReq.getPhotoFileName(), rpReq.getUserFile().getLastScanTime(), null, rpReq.getUserAgent(), rpReq.isForceUrlEncode());
					ACBenchTimer.markThreadTimer("send rsp");
					msg.append("(").append(rpReq.getFileId()).append(")Got subsidiaryPhoto File,");
					msg.append("send it back to client directly (").append(rpReq.getPhotoFile().getCompanionID());
					msg.append(") OK");
					log.info(uuid + msg.toString());
				} catch (Exception e) {
					msg.delete(0, msg.toString().length());
					// Code 999 covers any failure while streaming; a client abort is reported as
					// 228 instead and gets no stack trace.
					int errCode = 999;
					msg.append("(").append(rpReq.getFileId()).append(")");
					msg.append("Send response to client:").append(rpReq.getPhotoFile().getCompanionID());
					if (e instanceof ClientAbortException) {
						msg.append(", Warning:Client Abort");
						errCode = 228;
					} else {
						msg.append(", Error:").append(e.getMessage());
						e.printStackTrace();
					}
					log.error(uuid + msg.toString());
					new CompanionResponse(null,rsp).SendResponseNone();
					throw new APIException(errCode, msg.toString());
				}finally{
					// Runs on both success and failure, so the storage stream is closed even when
					// the send throws.
					IOUtils.closeQuitely(in);
				}
			}
		}catch(APIException ae){
			// Swallowed here so the servlet returns normally; the exception is left on the request
			// as an attribute.
			req.setAttribute("key.apiexception", ae);
		}finally{
			log.info(uuid + "Complete!");
			// Logs the timings marked since initAndStartThreadTimer at the top of service.
			ACBenchTimer.logThreadTimer();
		}
	}
	
	/**
	 * Any exception while building the processor URLs or fetching the token is logged and turns
	 * into false, which service reports as error 999.
	 */
	private boolean doThumbnail(DirectResizedPhotoRequest rpReq, HttpServletResponse rsp, Integer storageType){
		log.debug(rpReq.getUuid() + "(" + rpReq.getUserFile().getFileid() + ")Fetch Original Picture from FileRelay");
		String[] loc = {rpReq.getUserFile().getLocation1(),rpReq.getUserFile().getLocation2()};
		try {
			String[] locationArr = {
					AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN, loc[0]),
					AmosProcUtils.formatAmosURL(FileRelayAPIConfig.AMOS_PROCESSOR_URL_PATTERN, loc[1])};
			// The token is fetched again from the servlet context instead of being taken from the
			// request object.
			AmberOSToken amosToken = AmosUtils.getAmosToken(getServletContext());
			return makeThumbnai(amosToken, locationArr, rpReq, rpReq.getSizeType(), rsp, FileRelayAPIConfig.SYSTEM_COMPANIONFILE_ROOT, storageType);
		} catch (Exception e) {
			log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")Do thumbnail error:" + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Steps run in order: resize through the processor, write a JPEG to storage, stream it to the
	 * client, then insert the companion record. Returns false when the resize fails with no
	 * fallback or gives no image, the default picture cannot be read, the storage write fails, or
	 * an exception leaves the steps. A failed database insert is only logged and returns true.
	 */
	private boolean makeThumbnai(AmberOSToken amosToken,String[] urlArr,DirectResizedPhotoRequest rpReq,int tns,HttpServletResponse rsp, long folderId, Integer storageType){
		StringBuilder msg=new StringBuilder();
		try{
			log.debug(rpReq.getUuid() + "(" + rpReq.getUserFile().getFileid() + ")Doing picture thumbnail(" + tns + ")");
			BufferedImage image=null;
			AmosResizedPhotoInputStream in=null;
			try {
				// Width and height are sent only when a photo size is present; the size type "st"
				// is always sent.
				List<HttpUtil.NameValuePair> paramList = new ArrayList<HttpUtil.NameValuePair>();
				if (rpReq.getPhotosize() != null) {
					paramList.add(new HttpUtil.NameValuePair("width", String.valueOf(rpReq.getPhotosize()[0])));
					paramList.add(new HttpUtil.NameValuePair("height", String.valueOf(rpReq.getPhotosize()[1])));
				}
				paramList.add(new HttpUtil.NameValuePair("st", String.valueOf(tns)));
				
				ACBenchTimer.markThreadTimer("amosp start");
				in = new AmosResizedPhotoInputStream(amosToken, "processor/photoresize", urlArr, paramList);
				image = ImageIO.read(in);
				ACBenchTimer.markThreadTimer("amosp done");
			} catch (IIOException ex) {
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(") Doing picture thumbnail (").append(tns);
				msg.append(") Error:").append(ex.getMessage());
				log.error(rpReq.getUuid() + msg.toString());
				try {
					log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")Return system default graphic");
					// Only IIOException falls back to the default picture; any other exception
					// returns false at once.
					image = ImageIO.read(getServletContext().getResource(DEFAULT_PIC));
				} catch (IOException e) {
					msg.delete(0, msg.length());
					msg.append("(").append(rpReq.getFileId()).append(") Read system default graphic error:");
					msg.append(e.getMessage());
					log.error(rpReq.getUuid() + msg.toString());
					return false;
				}
			} catch (Exception e) {
				log.error(rpReq.getUuid(), e);
				return false;
			} finally {
				// Closes the processor stream whether decoding succeeded, fell back or failed.
				IOUtils.closeQuitely(in);
			}
			// ImageIO.read returns null when no reader accepts the stream. In that case nothing is
			// stored or sent, and false is returned.
			if(image!=null){
				log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")Doing picture thumbnail(" + tns + ") OK");
				// The new companion record points back to the original file id and carries the
				// requested graphic type.
				CompanionFileModal photoFile=new CompanionFileModal();
				photoFile.makeClean();
				photoFile.setOrigFileId(rpReq.getUserFile().getFileid());
				photoFile.setType(rpReq.getGraphicType());
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(")Sending specify sized picture to client");
				log.debug(rpReq.getUuid() + msg.toString());
				
				AmosFileOutputStream fo = new AmosFileOutputStream(FileRelayAPIConfig.RELAY_ID, "WebRelay_Tmp", rpReq.getUuid(), rpReq.getAmosToken(), "WebRelay_CompanionFile", storageType);
				try {
					ACBenchTimer.markThreadTimer("put amos start");
					ImageIO.write(image, "jpg", fo);
					// The stream is closed before the size lookup so the size is read from the
					// finished file at both stored locations.
					fo.close();
					photoFile.setFileSize(AmosUtils.getFileSize(amosToken, AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, fo.getLocation1()), AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, fo.getLocation2())));
				} catch (IOException e) {
					msg.delete(0, msg.length());
					msg.append("Creating image file error:").append(e.getMessage());
					log.error(rpReq.getUuid() + msg.toString(), e);
					return false;
				} finally {
					// Closes the stream on the failure path too, and marks the end of the storage
					// write.
					IOUtils.closeQuitely(fo);
					ACBenchTimer.markThreadTimer("put amos done");
				}
				
				AmosFileInputStream is=null;	
				try {
					is = AmberOSFacade.getInstance(amosToken).createFileInputStream(new String[]{AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, fo.getLocation1()), AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, fo.getLocation2())});
					CompanionResponse response=new CompanionResponse(photoFile,rsp, String.valueOf(rpReq.getPreview()));
					// A send that reports no success is only logged; the record is still inserted
					// and true is returned.
					if (!response.SendResponseWithAll(is, rpReq.getPhotoFileName(), rpReq.getUserFile().getLastScanTime(), null, rpReq.getUserAgent(), rpReq.isForceUrlEncode()).isSucceed())
						log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")Send response fail (image)");
					is.close();
					ACBenchTimer.markThreadTimer("send rsp");
				}catch(Exception e){
					// A client abort is only logged. Other exceptions go to the outer catch, which
					// logs them and returns false.
					if(e instanceof ClientAbortException){
						log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")<Warning>Send response fail:Client Abort");
					}else
						throw e;
				} finally {
					IOUtils.closeQuitely(is);
				}
				
				// Completes the "Sending specify sized picture" message started above.
				msg.append(" OK");
				log.info(rpReq.getUuid() + msg.toString());
				
				msg.delete(0, msg.length());				
				// The locations come from the output stream, which are only known after the write
				// has finished.
				photoFile.setLocation1(fo.getLocation1());
				photoFile.setLocation2(fo.getLocation2());
				photoFile.setState(2);
				log.debug(StringUtils.strcat(rpReq.getUuid(), "(" + rpReq.getFileId(), ") Insert subsidiary photo file (", rpReq.getGraphicType(), ") into CompanionFileTable"));
				Connection conn = null;
				try {
					conn = ConnectionUtil.getConnection();
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Open db connection error:").append(e.getMessage());
					log.error(rpReq.getUuid() + msg.toString());
					ACBenchTimer.markThreadTimer("insert db");
					// The image has already gone to the client, so a failed connection only skips
					// the insert and still counts as success.
					return true;
				} try{
						// A positive insert result is logged as success; zero or less is logged as
						// failure, but true is returned either way.
						if(photoFile.insert(conn)>0){
							msg.append("successful!");
							log.info(rpReq.getUuid() + msg.toString());
						} else {
							msg.append("fail!");
							log.error(rpReq.getUuid() + msg.toString());
						}
				} catch (SQLException e) {
					msg.append("error:").append(e.getMessage());
					log.error(rpReq.getUuid() + msg.toString());
				} finally {
					try {
						// Closing happens even when the insert throws; a close error is only
						// logged.
						DBUtils.close(conn);
					} catch (SQLException e) {
						msg.append("Closing db connection error:").append(e.getMessage());
						log.error(rpReq.getUuid() + msg.toString());
					}
				}
				
				// True here means the image was stored and streamed, whatever the database
				// outcome.
				return true;
			}else{
				msg.delete(0, msg.length());
				msg.append("(").append(rpReq.getFileId()).append(")Make thumbnail error (");
				msg.append(tns).append(") fail!");
				log.error(rpReq.getUuid() + msg.toString());
				return false;
			}
		}catch(Exception e){
			// Receives exceptions rethrown from the send step and any other unexpected failure,
			// and logs them with their stack trace.
			msg.delete(0, msg.length());
			msg.append("(").append(rpReq.getFileId());
			msg.append(")Make thumbnail error (");
			msg.append(tns).append("):" + e.getMessage());
			log.error(rpReq.getUuid() + msg.toString(), e);
		}
		return false;
	}
}
