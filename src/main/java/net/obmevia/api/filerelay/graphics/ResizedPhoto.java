/*
 * Serves a resized copy of a stored image. It parses the request, rejects files whose extension is
 * not an image, and checks whether a thumbnail for the requested size is already recorded. If one
 * is, it gets a service token, points it at the private relay addresses and streams that stored
 * thumbnail back. Otherwise doThumbnail downloads the original and makes sure a "_thumbnails"
 * folder exists beside it. It then calls makeThumbnai for the requested size, which both answers
 * the client and uploads the result, and then for the other two sizes, which are only uploaded and
 * recorded. Every failure ends either in an empty response or in a logged return.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.api.filerelay.FastDownloadInputStream;
import com.zallenor.api.filerelay.FastUploadOutputStream;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.api.servicegateway.TokenManager;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.codec.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.FastDownload;
import net.obmevia.api.util.GenerateMessageId;
import net.obmevia.dao.omnistore.AccountInfoDAO;
import net.obmevia.dao.omnistore.FileRelayConfigDAO;
import net.obmevia.dao.omnistore.SubsidiaryPhotoFileDAO;
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

public class ResizedPhoto extends HttpServlet {

	private static Logger log = Logger.getLogger(ResizedPhoto.class);
	/**
	 * The extension is lowercased and accepted when it occurs anywhere inside this string, found
	 * by indexOf rather than by exact match.
	 */
	private String includeImgExt = ".jpg.bmp.gif.png.jp2.jpeg.giff";
	/**
	 * Servlet-context resource that is read in place of a thumbnail when the image reader throws
	 * IIOException for the original.
	 */
	private static String defaultPic = "/images/sh_filesicon_small_pic.jpg";

	protected void service(HttpServletRequest req, HttpServletResponse rsp)
	throws ServletException, IOException {
		log.info("Start");
		// 解析進入帶進來的參數，判斷是否有指定FileId及SizeId，有的話再往下走，沒有就直接回傳
		log.debug("Get ResizedPhotoRequest");
		ResizedPhotoRequest rpr = new ResizedPhotoRequest(req);
		log.info("Get ResizedPhotoRequest OK:" + rpr.getFileId() + ", Preview:" + rpr.getPreview());
		UserFileTable subsidiaryPhotoFile = null;
		// A fileId of -1 means pfd was missing or could not be decoded into a number. A null
		// userFile means the row lookup found nothing or failed.
		if (rpr.getFileId() != -1 && rpr.getUserFile() != null) {

			//如果註冊時沒辦法預先存入Rawfilename，則在此嘗試用Base64來還原原始檔名
			if (rpr.getUserFile().getDisplay() != null && rpr.getUserFile().getDisplay().length() > 0) {
				try {
					// Only an empty raw name is filled in, from the Base64 of the UTF-8 display
					// value. The raw name is later used to build thumbnail names of the form
					// "S<size>_<name>".
					if (rpr.getUserFile().getRawfilename() == null || rpr.getUserFile().getRawfilename().length() == 0) {
						rpr.getUserFile().setRawfilename(new String(Base64.decodeFast(rpr.getUserFile().getDisplay()),"UTF8"));
					}
				} catch (UnsupportedEncodingException e) {
					log.error("Base64 decode file name error:" + e.getMessage());
				}
			}

			// An empty extension skips this check, so files with no extension still go on to the
			// thumbnail steps.
			if (rpr.getUserFile().getFileextension().length() > 0 &&
					includeImgExt.indexOf(rpr.getUserFile().getFileextension().toLowerCase()) < 0) {
				log.error("File type is not correct");
				ResizedPhotoResponse response = new ResizedPhotoResponse(rpr.getUserFile(), rsp);
				response.SendResponseNone();
				return;
			}
			// 檢查原始圖檔想要的縮圖尺寸，是否已經有實體存在
			try {
				log.debug("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo info (" + rpr.getSizeId() + ")");
				// A SQL failure here leaves subsidiaryPhotoFile null, so the code falls through to
				// generating the thumbnails again.
				subsidiaryPhotoFile = SubsidiaryPhotoFileDAO.getSubsidiaryPhotoByFileIdSizeId(rpr.getUserFile().getFileid(), rpr.getSizeId());
				log.info("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo info (" + rpr.getSizeId() + ") OK : " + subsidiaryPhotoFile);
			} catch (SQLException e) {
				log.error("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo info error:" + e.getMessage());
			}
			if (subsidiaryPhotoFile == null) {

				// 沒有縮圖檔存在，要進入縮圖產生程序
				if (!doThumbnail(rpr, rsp)) {
					log.error("Do picture thumbnail fail");
					ResizedPhotoResponse response = new ResizedPhotoResponse(rpr.getUserFile(), rsp);
					response.SendResponseNone();
				}
				return;
			} else {
				// 有縮圖檔存在，直接返回縮圖給Client
				log.debug("(" + rpr.getUserFile().getFileid() + ")Got subsidiaryPhoto File, send it back to client directly (" + subsidiaryPhotoFile.getFileid() + ")");
				Token token = null;
				//先向ServiceGateway取得Token
				for (int i = 1 ; i <= 3 ; i++) {
					try {
						token = TokenManager.requestClearNewToken (FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE,
								FileRelayAPIConfig.SIMPLESHAREUSERID, FileRelayAPIConfig.SIMPLESHAREPASSWORD,
								FileRelayAPIConfig.SIMPLESHAREHASHPASSWORD);
						if (token != null) {
							break;
						}
					} catch (IOException e) {
						if (i < 3) continue;
						log.error("(" + rpr.getUserFile().getFileid() + ")RequestToken fail, retry " + i + ":" + e.getMessage());
						e.printStackTrace();
						return;
					} catch (APIException e) {
						if (i < 3) continue;
						log.error("(" + rpr.getUserFile().getFileid() + ")RequestToken fail, retry " + i + ":" + e.getMessage());
						e.printStackTrace();
						return;
					}
				}
				// Reached when all three attempts returned null without throwing.
				if (token == null) {
					log.error("(" + rpr.getUserFile().getFileid() + ")Create new token fail");
					return;
				}

				// Get Private FileRelay IP
				try {
					// Before any stream is opened with the token, it is pointed at private relay
					// addresses looked up by its own token value.
					token.setFilerelay(FileRelayConfigDAO.getPrivateFileRelayIP(token.getToken()));
					token.setInforelay(FileRelayConfigDAO.getPrivateInfoRelayIP(token.getToken()));
				} catch (SQLException e) {
					log.error("(" + rpr.getUserFile().getFileid() + ")Get FileRelay/InfoRelay IP Fail :" + e.getMessage());
					return;
				}

				log.debug("(" + rpr.getUserFile().getFileid() + ")RequestToken OK");

				log.debug("(" + rpr.getUserFile().getFileid() + ")Send response to client:" + subsidiaryPhotoFile.getFileid());
				try {
					//直接從FileRelay獲取FileId指定的圖片
					FastDownloadInputStream in = new FastDownloadInputStream(token, subsidiaryPhotoFile.getFileid(), true);
					ResizedPhotoResponse response = new ResizedPhotoResponse(subsidiaryPhotoFile, rsp, rpr.getPreview());
					// The stored thumbnail is sent under its own raw name, and the caller's user
					// agent is passed through to the response.
					response.SendResponseWithUserAgent(in, subsidiaryPhotoFile.getRawfilename(), rpr.getUserAgent());
					in.close();
					log.info("(" + rpr.getUserFile().getFileid() + ")Got subsidiaryPhoto File, send it back to client directly (" + subsidiaryPhotoFile.getFileid() + ") OK");
				} catch (Exception e) {

					// A client disconnect is logged without a stack trace. Any other error also
					// prints one. Neither case is rethrown.
					if (e instanceof ClientAbortException) {
						log.error("(" + rpr.getUserFile().getFileid() + ")Send response to client:" + subsidiaryPhotoFile.getFileid() +", Warning:Client Abort");
					} else {
						log.error("(" + rpr.getUserFile().getFileid() + ")Send response to client:" + subsidiaryPhotoFile.getFileid() + ", Error:" + e.getMessage());
						e.printStackTrace();
					}
				}
				return;
			}
		} else {
			if (rpr.getFileId() == -1) log.info("No fileId parameter");
			else if (rpr.getUserFile() == null) log.info("File not found (" + rpr.getFileId() + ")");
			ResizedPhotoResponse response = new ResizedPhotoResponse(rpr.getUserFile(), rsp);
			response.SendResponseNone();
			return;
		}
	}

	/**
	 * Returns true once the requested size has been sent to the client and all three sizes have
	 * been uploaded and recorded. Returns false at the first failure, and the caller then sends an
	 * empty response.
	 */
	private boolean doThumbnail(ResizedPhotoRequest rpr, HttpServletResponse rsp) {
		Token token = null;
		log.debug("(" + rpr.getUserFile().getFileid() + ")RequestToken");
		//先向ServiceGateway取得Token
		for (int i = 1 ; i <= 3 ; i++) {
			try {
				token = TokenManager.requestClearNewToken (FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE,
						FileRelayAPIConfig.SIMPLESHAREUSERID, FileRelayAPIConfig.SIMPLESHAREPASSWORD,
						FileRelayAPIConfig.SIMPLESHAREHASHPASSWORD);
				if (token != null) {
					break;
				}
			} catch (IOException e) {
				if (i < 3) continue;
				log.error("(" + rpr.getUserFile().getFileid() + ")RequestToken fail, retry " + i + ":" + e.getMessage());
				e.printStackTrace();
				return false;
			} catch (APIException e) {
				if (i < 3) continue;
				log.error("(" + rpr.getUserFile().getFileid() + ")RequestToken fail, retry " + i + ":" + e.getMessage());
				e.printStackTrace();
				return false;
			}
		}
		if (token == null) {
			log.error("(" + rpr.getUserFile().getFileid() + ")Create new token fail");
			return false;
		}

		// Get Private FileRelay IP
		try {
			token.setFilerelay(FileRelayConfigDAO.getPrivateFileRelayIP(token.getToken()));
			token.setInforelay(FileRelayConfigDAO.getPrivateInfoRelayIP(token.getToken()));
		} catch (SQLException e) {
			log.error("(" + rpr.getUserFile().getFileid() + ")Get FileRelay/InfoRelay IP Fail :" + e.getMessage());
			return false;
		}

		log.debug("(" + rpr.getUserFile().getFileid() + ")RequestToken OK");

		//取得圖片主人
		log.debug("(" + rpr.getUserFile().getFileid() + ")Get Picture Owner");
		String userId = "";
		try {
			// Files on account 0 are attributed to the shared service user. For other accounts the
			// user id is looked up, and an empty result aborts.
			if (rpr.getUserFile().getAccount() == 0) {
				userId = FileRelayAPIConfig.SIMPLESHAREUSERID;
			} else {
				userId = AccountInfoDAO.getUserIdByAccount(rpr.getUserFile().getAccount());
				if (userId == "") {
					log.error("(" + rpr.getUserFile().getFileid() + ")Get account infomation fail");
					return false;
				}
			}
			log.debug("(" + rpr.getUserFile().getFileid() + ")Get Picture Owner OK:" + userId);

			//重要，為了存取上的方便，在此修改token，以利於後續參照
			log.debug("(" + rpr.getUserFile().getFileid() + ")Update token user");
			// The token's record is rebound to the picture owner's account and user, so that the
			// download and the uploads made with this token afterwards refer to that account. A
			// false result aborts.
			boolean isUpdate = TokenTableDAO.updateAccountUserId(token.getToken(), rpr.getUserFile().getAccount(), userId);
			if (!isUpdate) {
				log.error("(" + rpr.getUserFile().getFileid() + ")Change user fail");
				return false;
			}
			log.debug("(" + rpr.getUserFile().getFileid() + ")Update token user OK");
			token.setUser(userId);
		} catch (SQLException e) {
			// A SQL error here is only printed. The method carries on, and the token's user is
			// left unset.
			e.printStackTrace();
		}

		//下載原始檔
		log.debug("(" + rpr.getUserFile().getFileid() + ")Fetch Original Picture from FileRelay");
		FastDownload download = new FastDownload(token, rpr.getUserFile(), "0");
		try {
			byte[] pic = null;
			// Three download attempts. A null result with no exception retries, an exception on
			// attempt 3 returns false, and three nulls fall through to the failure branch below.
			for (int i = 1 ; i <= 3 ; i++) {
				try {
					pic = download.doDownload();
					if (pic != null) {
						break;
					}
				} catch (Exception ex) {
					log.error("(" + rpr.getUserFile().getFileid() + ")Fetch Original Picture from FileRelay fail, retry " + i + " :" + ex.getMessage());
					if (i < 3) continue;
					ex.printStackTrace();
					return false;
				}
			}
			if (pic != null) {
				log.info("(" + rpr.getUserFile().getFileid() + ")Fetch Original Picture from FileRelay OK");
				ByteArrayInputStream bis = new ByteArrayInputStream(pic);
				// ByteArrayInputStream ignores the read limit, so reset() always rewinds to the
				// start. This lets each further size reuse the same bytes without downloading
				// again.
				bis.mark(0);

				// 建立目錄
				String subsidiaryFolderName = "_thumbnails";
				// Folder names are stored Base64-encoded, so both the lookup and the creation use
				// the encoded form of "_thumbnails".
				String base64FolderName = Base64.encodeToBase64String(subsidiaryFolderName);
				log.debug("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo hiding folder:" + subsidiaryFolderName);
				// The folder is looked up under the original file's parent folder, so each folder
				// gets its own thumbnail folder. A negative id means it was not found.
				long folderId = UserFolderTableDAO.getFolderIdByAccountFolderName(rpr.getUserFile().getAccount(), rpr.getUserFile().getParent(), base64FolderName);
				log.info("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo hiding folder:" + folderId);
				if (folderId < 0) {
					log.debug("(" + rpr.getUserFile().getFileid() + ")Create subsidiary photo folder");
					folderId = UserFolderTableDAO.createUserFolder(rpr.getUserFile().getAccount(), rpr.getUserFile().getParent(), base64FolderName, true);
					log.info("(" + rpr.getUserFile().getFileid() + ")Create subsidiary photo folder OK:" + folderId);
				}
				if (folderId < 0) {
					log.error("(" + rpr.getUserFile().getFileid() + ")Create folder fail");
					return false;
				}

				// The requested size is made first so the client receives its image before the
				// remaining sizes are built.
				if (!makeThumbnai(token, rpr, bis, rpr.getSizeId(), rsp, folderId)) return false;
				//為了要快速反應client端，所以先把指定的做出來再繼續做其他規格的圖片
				for (int i = 0; i < 3;i++) {
					if (i != rpr.getSizeId()) {
						// The previous makeThumbnai call consumed the stream, so it must be
						// rewound before the next decode.
						bis.reset();
						if (!makeThumbnai(token, rpr, bis, i, rsp, folderId)) return false;
					}
				}

				return true;
			} else {
				log.error("(" + rpr.getUserFile().getFileid() + ")Fetch Original Picture from FileRelay totally fail");
				return false;
			}
		} catch (Exception e) {
			log.error("(" + rpr.getUserFile().getFileid() + ")Do thumbnail error:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Makes one thumbnail of size tns from bis, and when tns is the requested size also streams it
	 * to the client. It then uploads it into folderId, finds the new file's id and records it
	 * against the original. Returns true when a record exists at the end.
	 */
	private boolean makeThumbnai(Token token, ResizedPhotoRequest rpr, ByteArrayInputStream bis, int tns,
			HttpServletResponse rsp, long folderId) {

		try {
			StringBuilder fileName = new StringBuilder();
			// For example, size 2 of "beach.png" is named "S2_beach.png", while the bytes are
			// always written as JPEG.
			fileName.append("S").append(tns).append("_");
			fileName.append(rpr.getUserFile().getRawfilename());
			log.debug("(" + rpr.getUserFile().getFileid() + ")Doing picture thumbnail(" + tns + ")");
			Thumbnail tn = new Thumbnail();
			BufferedImage image = null;
			//呼叫makeThumbnail方法
			try {
				image = tn.makeThumbnail(bis, tns);
			} catch (IIOException ex) {
				log.error("(" + rpr.getUserFile().getFileid() + ")Doing picture thumbnail(" + tns + ") Error:" + ex.getMessage());
				//Do system default thumbnail
				try {
					log.info("(" + rpr.getUserFile().getFileid() + ")Return system default graphic");
					// When the image cannot be read, the default picture is used instead, and that
					// picture is then sent and uploaded as this size's thumbnail.
					image = ImageIO.read(getServletContext().getResource(defaultPic));
				} catch (IOException e) {
					log.error("(" + rpr.getUserFile().getFileid() + ")Read system default graphic error:" + e.getMessage());
					ResizedPhotoResponse response = new ResizedPhotoResponse(rpr.getUserFile(), rsp);
					response.SendResponseNone();
					return false;
				}
			}
			if (image == null) return false;
			log.info("(" + rpr.getUserFile().getFileid() + ")Doing picture thumbnail(" + tns + ") OK");
			if (rpr.getSizeId() == tns) {
				// The JPEG is written to a temporary file first so its byte length is known for
				// the response before streaming starts.
				String tmpPath = System.getProperty("java.io.tmpdir");
				log.debug("(" + rpr.getUserFile().getFileid() + ")Sending specify sized picture to client");
				String tmpFile = GenerateMessageId.Generate();
				File fi = new File(tmpPath + "\\" + tmpFile);
				try {
					//Write the scaled image to a temporary file
					ImageIO.write(image, "jpg", fi);
					FileInputStream is = new FileInputStream(fi);
					ResizedPhotoResponse response = new ResizedPhotoResponse(fileName.toString(), (int)fi.length(), rsp, rpr.getPreview());
					if (!response.SendResponseWithUserAgent(is, fileName.toString(), rpr.getUserAgent()))
						log.error("Send response fail (image)");
					is.close();
				} catch (Exception e) {
					if (e instanceof ClientAbortException) {
						log.error("<Warning>Send response fail:Client Abort");
					} else {
						// Any error other than a client disconnect goes to the outer catch, which
						// logs it and returns false.
						throw e;
					}
				}
				// The temporary file is removed once the response has been sent or the client has
				// gone away.
				fi = new File(tmpPath + "\\" + tmpFile);
				fi.delete();
				log.info("(" + rpr.getUserFile().getFileid() + ")Sending specify sized picture to client OK");
			}
			//寫回到伺服器
			log.debug("(" + rpr.getUserFile().getFileid() + ")Upload subsidiary photo (" + tns+ ") to server:" + fileName.toString());
			boolean IsExisted = false;
			try {
				FastUploadOutputStream uo = new FastUploadOutputStream(token, folderId, fileName.toString());

				// Up to three writes to the upload stream. On the final attempt, a message
				// containing "Error Code:214" ends the loop quietly, and any other failure is
				// rethrown.
				for (int i = 1 ; i <= 3;i++) {
					try {
						ImageIO.write(image, "jpg", uo);
						uo.close();
						log.info("(" + rpr.getUserFile().getFileid() + ")Upload subsidiary photo (" + tns+ ") to server OK");
						break;
					} catch (Exception ex) {
						Throwable t= ex.getCause();
						if (t instanceof APIException) {
							log.error("Error Code:" + ((APIException)t).getErrorCode());
						}
						if (i < 3) {
							log.error("(" + rpr.getUserFile().getFileid() + ")Upload subsidiary photo (" + tns+ ") to server fail, retry " + i + ":" + ex.getMessage());
							continue;
						} else if (ex.getMessage() != null && ex.getMessage().indexOf("Error Code:214") >= 0) {
							break;
						} else {
							throw ex;
						}
					}
				}
			} catch (Exception e) {
				//處理流程，如果確定是相片已存在，則直接將底下表格寫入
				if (e.getMessage() != null && e.getMessage().indexOf("Error Code:214") >= 0) {
					IsExisted = true;
					log.error("(" + rpr.getUserFile().getFileid() + ")" + fileName.toString() + " has already been existed");
				} else {
					throw e;
				}
			}
			//從伺服器上取得相片標準名稱
			String encodedName = Base64.encodeToBase64String(fileName.toString());
			log.debug("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo (" + tns + ") file id from server");
			// The id is found by account, folder and Base64 name, whether this call uploaded the
			// file or it was already there. A negative id aborts.
			long fileId = UserFileTableDAO.getFileIdByFileName(rpr.getUserFile().getAccount(), folderId, encodedName);
			log.debug("(" + rpr.getUserFile().getFileid() + ")Get subsidiary photo (" + tns + ") file id from server OK:" + fileId);
			if (fileId < 0) {
				log.error("SubsidiaryPhoto file id not found (" + tns + ")");
				return false;
			}
			if (IsExisted) {
				//倘若相片已存在，則取出目前DB中是否也已有紀錄
				IsExisted = false;
				log.debug("(" + rpr.getUserFile().getFileid() + ")Recheck subsidiary photo by fileid (" + fileId + ")");
				// This checks by the original file id and size rather than by the found fileId. An
				// existing record means there is nothing left to insert.
				UserFileTable uft = SubsidiaryPhotoFileDAO.getSubsidiaryPhotoByFileIdSizeId(rpr.getFileId(), tns);
				log.debug("(" + rpr.getUserFile().getFileid() + ")Recheck subsidiary photo by fileid (" + fileId + ") OK:" + uft);
				if (uft != null) IsExisted = true;
			}
			if (IsExisted) {
				return true;
			} else {
				//塞入表格中
				try {
					log.debug("(" + rpr.getUserFile().getFileid() + ")Insert subsidiaryphoto into db (" + tns + ")");
					if (SubsidiaryPhotoFileDAO.InsertSubsidiaryPhoto(fileId, rpr.getUserFile().getFileid(), tns)) {
						log.info("(" + rpr.getUserFile().getFileid() + ")Insert subsidiaryphoto into db (" + tns + ") OK");
						return true;
					} else {
						log.error("(" + rpr.getUserFile().getFileid() + ")Append subsidiaryPhoto fail (" + tns + ")");
						return false;
					}
				} catch (SQLException e) {
					// A primary-key violation means the record is already present, so it counts as
					// success. Other SQL errors go to the outer catch.
					if (e.getMessage().indexOf("PRIMARY KEY") >= 0) {
						return true;
					} else {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			log.error("(" + rpr.getUserFile().getFileid() + ")Make thumbnail error(" + tns + "):" + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
}
