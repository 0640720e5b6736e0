/*
 * Serves a resized copy of a stored picture over HTTP. service validates the request: a browser
 * cache hit gets a 304, and it also checks the size type range, fills in the raw filename from its
 * Base64 display form and checks the image extension. If a thumbnail record for the requested size
 * exists, it streams that record from its two storage locations. Otherwise doThumbnail loads the
 * original into memory and finds or creates a hidden "_thumbnails" folder under the file's parent,
 * then makeThumbnai scales the image, sends it to the client, uploads it with retries and records
 * the original-to-thumbnail link. Most failures send an empty response and end as an APIException
 * stored on the request.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.codec.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.binaryio.WebAccountInfoManager;
import net.obmevia.api.filerelay.fileio.FileUpload;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.api.util.GenerateMessageId;
import net.obmevia.dao.omnistore.SubsidiaryPhotoFileDAO;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DirectResizedPhoto extends HttpServlet {
	private static Logger log = Logger.getLogger(DirectResizedPhoto.class);
	/**
	 * Extensions are checked by a substring search of the lowercased file extension in this one
	 * concatenated string, not by exact list membership.
	 */
	private String INCLUDE_IMAGE_EXT = ".jpg.bmp.gif.png.jp2.jpeg.giff";
	/**
	 * Servlet-context resource used in place of the thumbnail when the original image cannot be
	 * decoded.
	 */
	private static String DEFAULT_PIC = "/images/sh_filesicon_small_pic.jpg";
	private String RELAY_ID = null;
	/**
	 * Both values are read once, when the servlet instance is built, so later changes to the
	 * config or the system variable are not seen by that instance.
	 */
	private boolean VIRUS_SCAN_ENABLE = FileRelayAPIConfig.VIRUS_SCAN_ENABLE;
	private String VIRUS_PATTERN_FILE_VERSION = SystemVariablesDAO
			.getInstance().getValue("virus_pattern_file_version");
	/**
	 * Service id passed into every thumbnail upload request.
	 */
	private static int SERVICEID = 1;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse rsp)
			throws ServletException, IOException {
		String uuid = "";
		// Refreshed on every request before makeThumbnai reads it for the upload request.
		RELAY_ID = FileRelayAPIConfig.RELAY_ID;
		// The prefix ends with ", " so log lines read like "<uuid>, Start"; it stays empty when
		// the attribute is absent.
		if (req.getAttribute("webrelay.UUID") != null)
			uuid = (String) req.getAttribute("webrelay.UUID") + ", ";

		DirectResizedPhotoRequest rpReq = null;
		log.info(uuid + "Start");
		try {
			try {
				rpReq = new DirectResizedPhotoRequest(req);
				rpReq.setUuid(uuid);
				rpReq.setRemoteAddr(req.getRemoteAddr());
				// Only a logger level of exactly INFO gets the short toString; any other level,
				// including an unset (null) one, logs the fuller debug string.
				if (log.getLevel() == Level.INFO) {
					log.info(uuid + "Get ResizedPhotoRequest OK, "
							+ rpReq.toString());
				} else {
					log.info(uuid + "Get ResizedPhotoRequest OK, "
							+ rpReq.toDebugString());
				}
			} catch (APIException e) {
				// The browser still holds a valid cached copy
				if (e.getErrorCode() == -304) {
					log.info(uuid + "Using cache from browser!");
					rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}

				// Any other request error sends an empty response and is rethrown to the outer
				// catch, which stores it on the request.
				log.error(uuid + e.getMessage());
				ResizedPhotoResponse response = new ResizedPhotoResponse(null,
						rsp);
				response.SendResponseNone();
				throw e;
			}

			// Valid size types run from 0 to count-1. With a count of 5 that is 0 to 4.
			if (rpReq.getSizeType() < 0
					|| rpReq.getSizeType() > Thumbnail.getThumbSizeTypeCount() - 1) {
				StringBuilder msg = new StringBuilder();
				msg.append("Size type range is 0 to ");
				msg.append(Thumbnail.getThumbSizeTypeCount() - 1);
				msg.append("!");
				log.error(uuid + msg.toString());
				ResizedPhotoResponse response = new ResizedPhotoResponse(null,
						rsp);
				response.SendResponseNone();
				throw new APIException(3, msg.toString());
			}
			// The raw filename is filled from the Base64 display name only when it is empty, so an
			// existing raw name always wins.
			if (rpReq.getUserFile().getDisplay() != null
					&& rpReq.getUserFile().getDisplay().length() > 0) {
				try {
					if (rpReq.getUserFile().getRawfilename() == null
							|| rpReq.getUserFile().getRawfilename().length() == 0) {
						rpReq.getUserFile().setRawfilename(
								new String(Base64.decodeFast(rpReq
										.getUserFile().getDisplay()), "UTF8"));
					}
				} catch (UnsupportedEncodingException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Base64 decode file name error:");
					msg.append(e.getMessage());
					log.error(uuid + msg.toString());
					ResizedPhotoResponse response = new ResizedPhotoResponse(
							null, rsp);
					response.SendResponseNone();
					throw new APIException(999,
							"Base64 decode file name error:" + e.getMessage());
				}
			}

			// An empty extension has to be rejected here, because "".indexOf on any string returns
			// 0 and would pass the list check below.
			if (rpReq.getUserFile().getFileextension().length() <= 0) {
				StringBuilder msg = new StringBuilder();
				msg.append("(");
				msg.append(rpReq.getFileId());
				msg.append(")");

				msg.append("File type is not support");
				log.error(uuid + msg.toString());
				ResizedPhotoResponse response = new ResizedPhotoResponse(null,
						rsp);
				response.SendResponseNone();
				throw new APIException(227,
						"File type is not support");
			}

			if (this.INCLUDE_IMAGE_EXT.indexOf(rpReq.getUserFile()
					.getFileextension().toLowerCase()) < 0) {
				StringBuilder msg = new StringBuilder();
				msg.append("(");
				msg.append(rpReq.getFileId());
				msg.append(")");

				msg.append("File type is not support");
				log.error(uuid + msg.toString());
				ResizedPhotoResponse response = new ResizedPhotoResponse(null,
						rsp);
				response.SendResponseNone();
				throw new APIException(227,
						"File type is not support");
			}

			// No photo file means no thumbnail of this size is recorded yet. The storage type is
			// looked up from the owner of the original file id and is later handed to the upload.
			if (rpReq.getPhotoFile() == null) {// 不存在,自行動 Create
				StringBuilder msg = new StringBuilder();
				msg.append("(");
				msg.append(rpReq.getFileId());
				msg.append(")");

				msg.append("SubsidiaryPhoto file not found, preparing to create it!");
				log.info(uuid + msg.toString());
				long fileId = rpReq.getFileId();
				Integer storageType = WebAccountInfoManager.getInstance()
						.getStorageTypeByFileOwner(fileId);
				if (this.doThumbnail(rpReq, rsp, storageType) == false) {
					msg.delete(0, msg.toString().length());
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Do picture thumbnail fail");
					log.error(uuid + msg.toString());
					ResizedPhotoResponse response = new ResizedPhotoResponse(
							null, rsp);
					response.SendResponseNone();
					throw new APIException(999,
							"Do picture thumbnail fail");
				}
			} else {// 存在,傳回給 Client
				log.debug(uuid
						+ "("
						+ rpReq.getFileId()
						+ ")"
						+ "Got subsidiaryPhoto File, send it back to client directly "
						+ "(" + rpReq.getPhotoFile().getFileid() + ")");
				log.debug(uuid + "(" + rpReq.getFileId() + ")"
						+ "Send response to client:"
						+ rpReq.getPhotoFile().getFileid());
				StringBuilder msg = new StringBuilder();
				DualFileInputStream in = null;
				// DualFileInputStream reads the stored thumbnail from its two recorded locations,
				// bounded by the recorded file size.
				String[] loc = new String[2];
				loc[0] = rpReq.getPhotoFile().getLocation1();
				loc[1] = rpReq.getPhotoFile().getLocation2();
				try {
					in = new DualFileInputStream(loc, rpReq.getPhotoFile()
							.getFilesize());
					ResizedPhotoResponse response = new ResizedPhotoResponse(
							rpReq.getPhotoFile(), rsp,
							String.valueOf(rpReq.getPreview()));
					// The original user file's time is passed, not the thumbnail's, together with
					// the client's user agent and preview flag.
					response.SendResponseWithAll(in, rpReq.getPhotoFile()
							.getRawfilename(), rpReq.getUserFile().getTime(),
							null, rpReq.getUserAgent());
					// Closed here on success; on failure the catch closes it quietly instead.
					in.close();

					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Got subsidiaryPhoto File,");
					msg.append("send it back to client directly ");
					msg.append("(").append(rpReq.getPhotoFile().getFileid())
							.append(") OK");
					log.info(uuid + msg.toString());
				} catch (Exception e) {
					IOUtils.closeQuitely(in);
					msg.delete(0, msg.toString().length());
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Send response to client:");
					msg.append(rpReq.getPhotoFile().getFileid());
					// A client abort is logged as a warning without a stack trace. In every case
					// an empty response is attempted and an APIException 999 carries the built
					// message.
					if (e instanceof ClientAbortException) {
						msg.append(", Warning:Client Abort");
					} else {
						msg.append(", Error:");
						msg.append(e.getMessage());
						e.printStackTrace();
					}
					log.error(uuid + msg.toString());
					ResizedPhotoResponse response = new ResizedPhotoResponse(
							null, rsp);
					response.SendResponseNone();
					throw new APIException(999,
							msg.toString());
				}
			}

		} catch (APIException ae) {
			// Every APIException raised above ends here, so service returns normally with the
			// error left in the "key.apiexception" request attribute.
			req.setAttribute("key.apiexception", ae);
		}
	}

	/**
	 * Returns true only when makeThumbnai succeeds. Read, lookup and folder-creation failures, and
	 * any exception, give false.
	 */
	private boolean doThumbnail(DirectResizedPhotoRequest rpReq,
			HttpServletResponse rsp, Integer storageType) {
		log.debug(rpReq.getUuid() + "(" + rpReq.getUserFile().getFileid() + ")"
				+ "Fetch Original Picture from FileRelay");
		ByteArrayOutputStream bos;
		DualFileInputStream in = null;
		String[] loc = new String[2];
		// The original file's two locations are read in full into memory by copyIO before any
		// decoding starts.
		loc[0] = rpReq.getUserFile().getLocation1();
		loc[1] = rpReq.getUserFile().getLocation2();
		try {
			in = new DualFileInputStream(loc, rpReq.getUserFile().getFilesize());
			bos = new ByteArrayOutputStream();
			try {
				IOUtils.copyIO(in, bos);
				in.close();
			} catch (IOException e1) {
				IOUtils.closeQuitely(in);
				StringBuilder msg = new StringBuilder();
				msg.append("(");
				msg.append(rpReq.getFileId());
				msg.append(")");

				msg.append("Fetch original image error:");
				msg.append(e1.getMessage());
				log.error(rpReq.getUuid() + msg.toString());
				return false;
			}
			byte[] pic = bos.toByteArray();
			if (pic == null) {
				StringBuilder msg = new StringBuilder();
				msg.append("(");
				msg.append(rpReq.getFileId());
				msg.append(")");

				msg.append("Fetch original image fail, got nothing");
				log.error(rpReq.getUuid() + msg.toString());
				return false;
			} else {
				log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
						+ "Fetch original image OK");
				bos.close();
				ByteArrayInputStream bis = new ByteArrayInputStream(pic);
				// Marks position 0 so a later reset() on this in-memory stream can rewind to the
				// first byte.
				bis.mark(0);

				String subsidiaryFolderName = "_thumbnails";

				// The folder is looked up and created under its Base64-encoded name; the plain
				// name is also passed to createUserFolder.
				String base64FolderName = Base64.encodeToBase64String(subsidiaryFolderName);
				log.debug(rpReq.getUuid()
						+ "("
						+ rpReq.getFileId()
						+ ")"
						+ "Get subsidiary photo hiding folder:"
						+ subsidiaryFolderName);
				// The folder is looked up by account, parent folder and encoded name; a negative
				// id means it was not found.
				long folderId = UserFolderTableDAO
						.getFolderIdByAccountFolderName(rpReq.getUserFile()
								.getAccount(), rpReq.getUserFile().getParent(),
								base64FolderName);
				log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
						+ "Get subsidiary photo hiding folder:" + folderId);
				// The folder is created only when the lookup failed. The second check below
				// catches a negative id from the creation itself.
				if (folderId < 0) {
					StringBuilder msg = new StringBuilder();
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");
					msg.append("Create subsidiary photo folder");
					log.debug(rpReq.getUuid() + msg.toString());
					folderId = UserFolderTableDAO.createUserFolder(rpReq
							.getUserFile().getAccount(), rpReq.getUserFile()
							.getParent(), base64FolderName, true,
							subsidiaryFolderName);
					msg.append(" OK:").append(folderId);
					log.info(rpReq.getUuid() + msg.toString());
				}

				if (folderId < 0) {
					log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
							+ "Create folder fail");
					return false;
				} else {
					return makeThumbnai(rpReq, bis, rpReq.getSizeType(), rsp,
							folderId, storageType);
				}
			}
		} catch (Exception e) {
			log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
					+ "Do thumbnail error:" + e.getMessage());
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * tns is the thumbnail size type. Returns true when the thumbnail was uploaded and linked,
	 * when the upload reports it already exists, or when the link row already exists.
	 */
	private boolean makeThumbnai(DirectResizedPhotoRequest rpReq,
			ByteArrayInputStream bis, int tns, HttpServletResponse rsp,
			long folderId, Integer storageType) {
		try {
			StringBuilder fileName = new StringBuilder();
			// Builds the name from size type and original name, e.g. tns 2 with raw name
			// "holiday.jpg" gives "S2_holiday.jpg".
			fileName.append("S").append(tns).append("_");
			fileName.append(rpReq.getUserFile().getRawfilename());
			log.debug(rpReq.getUuid() + "(" + rpReq.getUserFile().getFileid()
					+ ")" + "Doing picture thumbnail(" + tns + ")");
			Thumbnail tn = new Thumbnail();
			BufferedImage image = null;
			// A decoding IIOException swaps in the default icon, so that icon is sent and stored
			// as this size's thumbnail. Other exceptions reach the outer catch.
			try {
				image = tn.makeThumbnail(bis, tns);
			} catch (IIOException ex) {
				log.error(rpReq.getUuid()
						+ "("
						+ rpReq.getFileId()
						+ ")"
						+ "Doing picture thumbnail("
						+ tns
						+ ") "
						+ "Error:"
						+ ex.getMessage());
				try {// 傳回預設SystemIcon
					log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
							+ "Return system default graphic");
					image = ImageIO.read(this.getServletContext()
							.getResource(DEFAULT_PIC));
				} catch (IOException e) {
					log.error(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
							+ "Read system default graphic error:"
							+ e.getMessage());
					return false;
				}
			}

			// Metadata for the thumbnail file: same account as the original, parent is the
			// thumbnails folder, no extension, status 0, current time in GMT.
			UserFileTable photoFile = new UserFileTable();
			photoFile.setAccount(rpReq.getUserFile().getAccount());
			photoFile.setParent(folderId);
			photoFile.setRawfilename(fileName.toString());
			photoFile.setFileextension(null);
			photoFile.setStatus(0);
			photoFile.setUploadIP(rpReq.getRemoteAddr());
			photoFile.setTime(Calendar.getInstance(TimeZone.getTimeZone("GMT"),
					Locale.US).getTime());
			photoFile.setAttribute(FileTools.makeFileAttribute());
			// ImageIO.read returns null when no reader fits the resource, so a null image here
			// ends with false.
			if (image == null) {
				return false;
			} else {
				log.info(rpReq.getUuid() + "(" + rpReq.getFileId() + ")"
						+ "Doing picture thumbnail(" + tns + ") OK");
				// doThumbnail passes rpReq.getSizeType() as tns, so on that path the thumbnail is
				// always sent to the client before it is uploaded.
				if (rpReq.getSizeType() == tns) {// if client request this size,
					// send this thumbnail picture back!
					String tmpPath = System.getProperty("java.io.tmpdir");
					StringBuilder msg = new StringBuilder();
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Sending specify sized picture to client");
					log.debug(rpReq.getUuid() + msg.toString());
					// The temporary file gets a generated unique name under java.io.tmpdir, so
					// concurrent requests do not collide.
					String tmpFile = GenerateMessageId.Generate();

					File fi = new File(tmpPath + "\\" + tmpFile);
					FileInputStream is = null;
					try {
						// The thumbnail is always encoded as JPEG, whatever the source format, and
						// the reported size is the written file's length.
						ImageIO.write(image, "jpg", fi);
						is = new FileInputStream(fi);
						photoFile.setRawfilename(fileName.toString());
						photoFile.setFilesize(fi.length());
						ResizedPhotoResponse response = new ResizedPhotoResponse(
								photoFile, rsp,
								String.valueOf(rpReq.getPreview()));
						if (!response.SendResponseWithAll(is,
								fileName.toString(), rpReq.getUserFile()
										.getTime(), null, rpReq.getUserAgent())) {
							log.error(rpReq.getUuid() + "(" + rpReq.getFileId()
									+ ")" + "Send response fail (image)");
						}
						is.close();
						// The same record is reused for the upload below, with its size reset to 0
						// after sending.
						photoFile.setFilesize(new Long(0));
					} catch (Exception e) {
						IOUtils.closeQuitely(is);
						// A client abort is only logged, so the thumbnail is still uploaded and
						// linked. Any other error goes to the outer catch, which returns false.
						if (!(e instanceof ClientAbortException)) {
							throw e;
						} else {
							log.error(rpReq.getUuid()
									+ "("
									+ rpReq.getFileId()
									+ ")"
									+ "<Warning>Send response fail:Client Abort");
						}
					}
					// The temporary JPEG is removed once it has been sent.
					fi = new File(tmpPath + "\\" + tmpFile);
					fi.delete();
					msg.append(" OK");
					log.info(msg.toString());
				}

				log.debug(rpReq.getUuid()
						+ "("
						+ rpReq.getFileId()
						+ ")"
						+ "Upload subsidiary photo ("
						+ tns
						+ ") to server:"
						+ fileName.toString());
				// -999 marks "no id yet". It stays negative unless an upload returns status 0 or
				// 214.
				long fileId = -999;
				boolean IsExisted = false;
				try {
					FileUpload.FileUploadRequest fuReq = new FileUpload.FileUploadRequest(
							photoFile, image, SERVICEID, RELAY_ID);
					fuReq.setVirusPatternFileVersion(VIRUS_PATTERN_FILE_VERSION);
					fuReq.setVirusScanEnable(VIRUS_SCAN_ENABLE);
					fuReq.setUuid(rpReq.getUuid());
					FileUpload fileUpload = new FileUpload(fuReq,
							this.getServletContext(), storageType);
					// Status 0 stores the id and stops. Status 999 or an APIException with another
					// code is logged and retried on the next pass. Codes 221/222 are rethrown at
					// once. Other statuses are thrown, after the id is kept for 214.
					for (int i = 0; i < 3; i++) {
						FileUpload.FileUploadResponse fuRsp = null;
						try {
							fuRsp = fileUpload.run();
						} catch (APIException e) {
							StringBuilder msg = new StringBuilder();
							msg.append("(");
							msg.append(rpReq.getFileId());
							msg.append(")");

							msg.append("Upload subsidiary photo (");
							msg.append(tns).append(") to server fail");
							if (e.getErrorCode() == 221
									|| e.getErrorCode() == 222) {
								msg.append(", ErrorCode:");
								msg.append(e.getErrorCode());
								msg.append(", Message:");
								msg.append(e.getMessage());
								log.error(rpReq.getUuid() + msg.toString());
								throw e;
							} else if (i >= 3) {
								throw e;
							} else {
								msg.append(", retry ");
								msg.append(i);
								msg.append(":");
								msg.append(e.getMessage());
								log.error(rpReq.getUuid() + msg.toString());
								continue;
							}
						}

						if (fuRsp.getStatus() == 0) {
							fileId = fuRsp.getFileId();
							StringBuilder msg = new StringBuilder();
							msg.append("(");
							msg.append(rpReq.getFileId());
							msg.append(")");

							msg.append("Upload subsidiary photo (");
							msg.append(tns).append(") to server OK");
							log.info(rpReq.getUuid() + msg.toString());
							break;
						} else if (i < 3
								&& fuRsp.getStatus() == 999) {
							StringBuilder msg = new StringBuilder();
							msg.append("(");
							msg.append(rpReq.getFileId());
							msg.append(")");

							msg.append("Upload subsidiary photo (");
							msg.append(tns).append(") to server fail");
							msg.append(", retry ");
							msg.append(i);
							msg.append(":");
							msg.append(fuRsp.getMessage());
							log.error(rpReq.getUuid() + msg.toString());
							continue;
						} else {
							if (fuRsp.getStatus() == 214) {
								fileId = fuRsp.getFileId();
							}
							throw new APIException(fuRsp.getStatus(),
									fuRsp.getMessage());
						}
					}
				} catch (Exception e2) {
					// An APIException, thrown above or as the cause, with code 214 marks the
					// thumbnail as already stored. One with any other code falls through to the
					// fileId check. Anything else is rethrown to the outer catch, which returns
					// false.
					Throwable t = e2 instanceof APIException ? e2 : e2.getCause();
					// A non-214 APIException is absorbed here and leaves fileId negative, so the
					// method then returns false below.
					if (t instanceof APIException) {
						if (((APIException) t).getErrorCode() == 214) {
							// File has already been existed
							IsExisted = true;
							StringBuilder msg = new StringBuilder();
							msg.append("File (");
							msg.append(rpReq.getFileId()).append(")");
							if (log.getLevel() != Level.INFO) {
								msg.append(fileName.toString());
							}
							msg.append(" has already been existed");
							log.info(rpReq.getUuid() + msg.toString());
						}
					} else {
						throw e2;
					}
				}
				// Reached with a negative id after every attempt failed or after an absorbed
				// error; the thumbnail is then not linked.
				if (fileId < 0) {
					StringBuilder msg = new StringBuilder();
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("SubsidiaryPhoto file id not found (");
					msg.append(tns).append(")");
					log.error(rpReq.getUuid() + msg.toString());
					return false;
				}

				// An existing thumbnail is taken as already linked, so no new row is inserted.
				if (IsExisted) {
					return true;
				}

				try {
					StringBuilder msg = new StringBuilder();
					msg.append("(");
					msg.append(rpReq.getFileId());
					msg.append(")");

					msg.append("Insert subsidiaryphoto into db (");
					msg.append(tns).append(")");
					log.debug(rpReq.getUuid() + msg.toString());
					// Links the uploaded thumbnail id to the original file id for this size type.
					if (SubsidiaryPhotoFileDAO.InsertSubsidiaryPhoto(fileId,
							rpReq.getUserFile().getFileid(), tns)) {
						msg.append(" OK");
						log.info(rpReq.getUuid() + msg.toString());
						return true;
					} else {
						msg.append(" fail");
						log.error(rpReq.getUuid() + msg.toString());
						return false;
					}
				} catch (SQLException e1) {
					// An SQL error whose message mentions "PRIMARY KEY" is taken to mean the link
					// row already exists and counts as success. Other SQL errors reach the outer
					// catch.
					if (e1.getMessage().indexOf("PRIMARY KEY") >= 0) {
						return true;
					} else {
						throw e1;
					}
				}
			}
		} catch (Exception e) {
			// Any exception left in this method is logged with the size type and turned into
			// false, which service reports as error 999.
			StringBuilder msg = new StringBuilder();
			msg.append("(");
			msg.append(rpReq.getFileId());
			msg.append(")");

			msg.append("Make thumbnail error (");
			msg.append(tns).append("):" + e.getMessage());
			log.error(rpReq.getUuid() + msg.toString());
			e.printStackTrace();
			return false;
		}
	}

}
