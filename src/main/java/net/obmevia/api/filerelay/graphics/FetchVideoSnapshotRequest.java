/*
 * Parses and validates an HTTP request for a video file's snapshot image, doing all of the work in
 * the constructor. It takes the token from the x-token header or from what RequestParser
 * extracted, reads the file id "fi" and the preview value "pv", and loads the video record plus an
 * optional snapshot record. A snapshot older than its video is deleted. A fresh If-Modified-Since
 * is answered with a -304 APIException. Finally the account is resolved and ownership or sharing
 * is checked, with every failure thrown as an APIException whose code marks the case; uuid and
 * remoteAddr are set only through their setters.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.http.api.APIException;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.math.NumberUtils;

public class FetchVideoSnapshotRequest {
	/**
	 * Stays -1 when "fi" is absent, so the check below rejects it with 417; a negative "fi" such
	 * as "-5" parses but is rejected the same way.
	 */
	private long fileId = -1;
	private int preview = 0;
	private String token = null;
	private String uuid = null;
	private String remoteAddr = null;
	private UserFileTable userFile = null;
	private UserFileTable photoFile = null;
	private AccountInfo tokenUser = null;
	private String userAgent = null;
	
	public FetchVideoSnapshotRequest(HttpServletRequest req) throws APIException {
		userAgent = req.getHeader("User-Agent");
		String[] tmpToken = new String[1];
		// The one-element array is an out-parameter that receives the token RequestParser found; a
		// null map means the parameters were unusable and ends in the 999 at the bottom.
		Map<String, String> params = RequestParser.splitParameter(req, tmpToken);
		if ( params != null) {
			token = req.getHeader("x-token");
			// A non-blank x-token header wins; only a blank or missing header falls back to the
			// parsed token.
			if ( token == null || token.trim().length() == 0 ) {
				if ( tmpToken[0] != null && tmpToken[0].trim().length() > 0) {
					token = tmpToken[0];
				}
			}
			String tmp = params.get("fi");
			if ( tmp != null && tmp.trim().length() > 0 ) {
				try {
					fileId = Long.valueOf(tmp);
				} catch (NumberFormatException e) {
					throw new APIException(3, "FileId is invalid:" + e.getMessage());
				}
			}
			tmp = params.get("pv");
			if ( tmp != null && tmp.trim().length() > 0 ) {
				// Unlike "fi", a non-numeric "pv" silently becomes 0 instead of failing.
				preview = NumberUtils.toInt(tmp, 0);
			}
			if ( fileId < 0 ) {
				throw new APIException(417, "Parameters is insufficient!");
			}
			
			try {
				// The first row is taken as the source video and the second, if any, as its
				// snapshot; any further rows are ignored.
				List<UserFileTable> userFileList = UserFileTableDAO.getFileAndVideoSnapshotById(fileId);
				if ( userFileList == null || userFileList.size() == 0 ) {
					StringBuilder msg = new StringBuilder();
					msg.append("Get user file information fail: No record found, FileId:").append(fileId);
					throw new APIException(219, msg.toString()); 
				} else {
					this.userFile = userFileList.get(0);
					if ( userFileList.size() > 1 ) {
						photoFile = userFileList.get(1);
					}
				}
			} catch (SQLException e) {
				StringBuilder msg = new StringBuilder();
				msg.append("Get user file information error:").append(e.getMessage());
				msg.append(", FileId:").append(fileId);
				throw new APIException(999, msg.toString());
			}
			
			//若photoFile is not null,必需判斷其更新日期是否比來源檔案新,若是不是則認定其是舊有內容,需去執行刪除
			if ( photoFile != null && 
					photoFile.getTime().compareTo(userFile.getTime()) < 0 ) {
				try {
					// Deletion is keyed by the video's file id; a false return and an SQLException
					// both end in 999. Clearing photoFile afterwards skips the not-modified check
					// and reports no snapshot to callers.
					if ( !UserFileTableDAO.deleteVideoSnapshotByFileId(userFile.getFileid()) ) {
						StringBuilder msg = new StringBuilder();
						msg.append("Remove old video snapshot of FileId(");
						msg.append(userFile.getFileid()).append(") fail");
						throw new APIException(999, msg.toString()); 
					}
				} catch (SQLException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Remove old video snapshot of FileId(").append(userFile.getFileid());
					msg.append(") fail, error:").append(e.getMessage());
					throw new APIException(999, msg.toString()); 
				}
				photoFile = null;
			}
			
			//若photoFile is not null 則還需要判斷是否因為用戶Client檢查圖片是否有修改而返回該值
			if ( photoFile != null ) {
				//以下圖片是否有修改檢查相關的功能
				String modified_Since = req.getHeader("If-Modified-Since");
				// A missing or blank header skips the check, so the request proceeds normally.
				if ( modified_Since != null && modified_Since.trim().length() > 0 ) {
					// The pattern, locale and time zone all come from DATE_FORMAT_GMT, so the
					// header must match that format; an unparsable value is an error rather than
					// being ignored.
					SimpleDateFormat sdf = new SimpleDateFormat(FileRelayAPIConfig.DATE_FORMAT_GMT.getPattern(),
		        			FileRelayAPIConfig.DATE_FORMAT_GMT.getLocale());
		    		sdf.setTimeZone(FileRelayAPIConfig.DATE_FORMAT_GMT.getTimeZone());
		    		Date since = null;
					try {
						since = sdf.parse(modified_Since);
					} catch (ParseException e) {
						StringBuilder msg = new StringBuilder();
						msg.append("Convert If-Modified-Since (").append(modified_Since).append(") to date error");
						msg.append(", Error Message:").append(e.getMessage());
						msg.append(", Error Offset:").append(e.getErrorOffset());
						throw new APIException(999, msg.toString());
					}
			    	// The header is compared with the video's time, not the snapshot's; an equal
			    	// time also counts as not modified. This runs before the token check, so a
			    	// not-modified answer is given without validating the token.
			    	if ( since != null && since.compareTo(userFile.getTime()) >= 0 ) {
			    		throw new APIException(-304, "SC_NOT_MODIFIED");
			    	}
				} //############End of 圖片是否有修改檢查區塊##############
			}
			
			if ( token == null || token.trim().length() == 0 ) {
				throw new APIException(2, "Token is empty!");
			}
			
			// An AccountInfo already stored under "webrelay.AccountInfo" is reused, avoiding the
			// database lookup below.
			if ( req.getAttribute("webrelay.AccountInfo") != null ) {
				tokenUser = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
			}
			
			if ( tokenUser == null ) {
				try {
					tokenUser = TokenTableDAO.getAccountByToken(token);
				} catch (SQLException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Fetching user information by token (");
					msg.append(token).append(") error:").append(e.getMessage());
					throw new APIException(2, msg.toString());
				}
			}
			
			// Reaching here with a null tokenUser always throws, so a constructed instance always
			// has a non-null tokenUser.
			if ( tokenUser == null ) {
				StringBuilder msg = new StringBuilder();
				msg.append("Fetching user information by token (");
				msg.append(token).append(") fail: Record not found");
				throw new APIException(2, msg.toString());
			} else {
				// The owner passes without a query; any other account needs checkFileSharable to
				// return true, else 219.
				if ( userFile.getAccount() != tokenUser.getAccount() ) {
					try {
						// 判斷該使用者是否有權限下載此檔案(非擁有者時須為可分享的檔案)
						if ( !UserFileTableDAO.checkFileSharable(tokenUser.getAccount(), 
								tokenUser.getUserid(),
								userFile.getFileid())) {
							String msg = "The downloader is not the owner, and file is not sharing. Access deny!";
							throw new APIException(219, msg);
						}
					} catch (SQLException e) {
						StringBuilder msg = new StringBuilder();
						msg.append("Check file shared error:").append(e.getMessage());
						throw new APIException(999, msg.toString());
					}
				}
			}
		} else {
			throw new APIException(999, "Parameters is insufficient!");
		}
	}

	public long getFileId() {
		return fileId;
	}

	public int getPreview() {
		return preview;
	}

	public String getToken() {
		return token;
	}

	public AccountInfo getTokenUser() {
		return tokenUser;
	}

	public UserFileTable getUserFile() {
		return userFile;
	}
	
	public UserFileTable getPhotoFile() {
		return photoFile;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Plain form, using the record's ordinary toString.
	 */
	@Override
	public String toString() {
		return this.toString(false);
	}
	
	/**
	 * Debug form, which differs only in using userFile.toDebugString.
	 */
	public String toDebugString() {
		return this.toString(true);
	}
	/**
	 * tokenUser is dereferenced without a check, relying on the constructor having thrown unless
	 * it was set.
	 */
	private String toString(boolean isDebug) {
		StringBuilder tos = new StringBuilder();
		tos.append("Token:").append(token).append("(Account:")
		.append(tokenUser.getAccount()).append(")");
		
		tos.append(", FileId:").append(fileId);
		tos.append(", Preview:").append(preview);
		if ( userFile != null ) {
			tos.append(", UserFile:");
			if ( isDebug ) {
				tos.append(userFile.toDebugString());
			} else {
				tos.append(userFile.toString());
			}
		}
		if ( photoFile != null ) {
			// The snapshot always uses its plain toString, even in the debug form.
			tos.append(", VideoSnapshot:").append(photoFile.toString());
		}
		tos.append(", UserAgent:").append(userAgent);
		return tos.toString();
	}
	
}
