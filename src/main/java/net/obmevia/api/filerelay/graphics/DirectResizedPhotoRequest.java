/*
 * Parses and checks a request for a resized photo of a stored file, doing all of the work in the
 * constructor. The constructor reads the token, file id, size type and preview values from the
 * request. It then resolves the token to an account and loads the file together with any
 * subsidiary photo for that size. A caller who is not the owner needs the file to be shared; a
 * stale photo is deleted; and a matching If-Modified-Since header is signalled by throwing
 * APIException -304. Failures are reported as APIException codes: 2 for token problems, 3 for a
 * bad file id, 219 for not found or denied, and 999 otherwise. The caller sets uuid and remoteAddr
 * after construction.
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

public class DirectResizedPhotoRequest {
	private String token;
	/**
	 * Stays -999 when "pfd" is absent or blank, and is then passed to the file lookup unchanged.
	 */
	private long fileId=-999;
	/**
	 * NumberUtils.toInt falls back to 0 on unparsable text, so "st=abc" gives size type 0 rather
	 * than an error.
	 */
	private int sizeType=0;
	private int preview=0;
	private String uuid=null;
	private String remoteAddr;
	
	private UserFileTable userFile=null;
	private UserFileTable photoFile=null;
	private AccountInfo tokenUser=null;

	private String userAgent = null;
	public DirectResizedPhotoRequest(HttpServletRequest req) throws APIException {
		userAgent=req.getHeader("User-Agent");
		// One-element array that RequestParser.splitParameter can fill; tmpToken[0] is read below
		// as the fallback token.
		String tmpToken[]=new String[1];
		Map<String, String> params=RequestParser.splitParameter(req,tmpToken);
		
		if (params!=null){
			// The x-token header wins, and the token taken from the parameters is used only when
			// the header is missing or blank.
			token=req.getHeader("x-token");
			if ((token==null)||(token.trim().length()==0)){
				if ((tmpToken[0]!=null)&&(tmpToken[0].trim().length()>0)){
					token=tmpToken[0];
				}
			}
			
			String tmp = params.get("pfd");
			if ((tmp != null) && (tmp.trim().length() > 0)) {
				try {
					// Long.valueOf does not trim, so "pfd= 12" passes the blank check above but
					// throws here, giving code 3.
					fileId = Long.valueOf(tmp);
				} catch (NumberFormatException e) {
					throw new APIException(3, "FileId is invalid:" + tmp, e);
				}
			}
			
			tmp = params.get("st");
			if ((tmp != null) && (tmp.trim().length() > 0)) {
				sizeType = NumberUtils.toInt(tmp, 0);
			}
						
			tmp = params.get("pv");
			if ((tmp != null) && (tmp.trim().length() > 0)) {
				preview = NumberUtils.toInt(tmp, 0);
			}
			
			// The token is checked only after the parameters are parsed, so a bad pfd is reported
			// as code 3 before an empty token is reported as code 2.
			if ((token==null)||(token.trim().length()==0)){
	    		throw new APIException(2,"Token is empty!");
			}
			try {
				tokenUser=TokenTableDAO.getAccountByToken(token);
			} catch (SQLException e) {
				StringBuilder msg=new StringBuilder();
	    		msg.append("Fetching user information by token (");
	    		msg.append(token);
	    		msg.append(") error:").append(e.getMessage());
	    		// A database error maps to code 2, the same as a missing record, so both become
	    		// 403 in the servlet.
	    		throw new APIException(2,msg.toString());
			}
			if (tokenUser==null){
				StringBuilder msg=new StringBuilder();
	    		msg.append("Fetching user information by token (");
	    		msg.append(token);
	    		msg.append(") fail: Record not found");
	    		throw new APIException(2,msg.toString());
			}
			
			try {
				// Element 0 is used as the file itself and element 1, if present, as its photo for
				// sizeType; any further elements are ignored.
				List<UserFileTable> userFileList=UserFileTableDAO.getFileAndSubsidiaryPhotoByIdAndSize(fileId,sizeType);
				if ((userFileList==null)||(userFileList.size()==0)){
					StringBuilder msg=new StringBuilder();
		    		msg.append("Get user file information fail: No record found, FileId:").append(fileId);
		    		throw new APIException(219,msg.toString());						
				}else{
					userFile=userFileList.get(0);
					if (userFileList.size()>1){
						photoFile=userFileList.get(1);
					}					
				}
			} catch (SQLException e) {
				StringBuilder msg=new StringBuilder();
	    		msg.append("Get user file information error:").append(e.getMessage());
	    		msg.append(", FileId:").append(fileId);
	    		throw new APIException(999,msg.toString());				
			}
			
			// A non-owner may proceed only if checkFileSharable returns true; denial reuses code
			// 219, so it looks the same as a missing file.
			if (userFile.getAccount()!=tokenUser.getAccount()){
				//檢查這個檔案是否有被分享，若沒有，表示這個檔案是不能讓此人下載的。
				try {
					if (!UserFileTableDAO.checkFileSharable(tokenUser.getAccount(),tokenUser.getUserid(), userFile.getFileid())){
						String msg="The downloader is not the owner, and file is not sharing. Access deny!";
						throw new APIException(219,msg);
					}
				} catch (SQLException e) {
					StringBuilder msg=new StringBuilder();
		    		msg.append("Check file shared error:").append(e.getMessage());
		    		throw new APIException(999,msg.toString());
				}
			}
			
			// A photo older than its source is stale: for example, a photo time of 09:00 against a
			// file time of 10:00 deletes all subsidiary photos. Equal times keep the photo.
			// Nulling photoFile makes the caller regenerate it.
			if ((photoFile!=null)&&(photoFile.getTime().compareTo(userFile.getTime())<0)){
				//縮圖比原始檔案舊，已經過時
				//--------------------------
				//移除舊photo
				try {
					if (!UserFileTableDAO.deleteAllSubsidiaryPhotoByFileId(userFile.getFileid())){
						StringBuilder msg=new StringBuilder();
			    		msg.append("Remove old subsidiary photo of FileId(").append(userFile.getFileid()).append(") fail");
			    		throw new APIException(999,msg.toString());						
					}					
				} catch (SQLException e) {
					StringBuilder msg=new StringBuilder();
		    		msg.append("Remove old subsidiary photo of FileId(").append(userFile.getFileid());
		    		msg.append(") fail, error:").append(e.getMessage());
		    		throw new APIException(999,msg.toString());
				}
				photoFile=null;
			}
			
			// The conditional-request check runs only when a current photo exists; without one,
			// generation always proceeds.
			if (photoFile!=null){
				String modified_Since=req.getHeader("If-Modified-Since");
				if ((modified_Since!=null)&&(modified_Since.trim().length()>0)){
					// A new SimpleDateFormat is built for each request because the class is not
					// thread-safe.
					SimpleDateFormat sdf=new SimpleDateFormat(FileRelayAPIConfig.DATE_FORMAT_GMT.getPattern(),FileRelayAPIConfig.DATE_FORMAT_GMT.getLocale());
					sdf.setTimeZone(FileRelayAPIConfig.DATE_FORMAT_GMT.getTimeZone());

					Date since=null;
					try {
						since = sdf.parse(modified_Since);
					} catch (ParseException e) {
						StringBuilder msg=new StringBuilder();
						msg.append("Conver If-Modified-Since (").append(modified_Since).append(") to date error");
			    		msg.append(", Error Message:").append(e.getMessage());
			    		msg.append(", Error Offset:").append(e.getErrorOffset());
			    		throw new APIException(999,msg.toString());
					}
					// Compared against the source file's time: a header of 10:00:00 with a file
					// time of 09:59:59 gives -304. A file time of 10:00:00.500 is later than the
					// second-precision header, so the photo is sent again.
					if ((since!=null)&&(since.compareTo(userFile.getTime())>=0)){
						    	//使用cache
						    	throw new APIException(-304,"SC_NOT_MODIFIED");
					}
				}				
			}
			

			
		}else{
    		throw new APIException(999,"Parameters is insufficient!");
		}		
	}

	public String getToken() {
		return token;
	}

	public long getFileId() {
		return fileId;
	}

	public int getSizeType() {
		return sizeType;
	}

	public int getPreview() {
		return preview;
	}

	public UserFileTable getUserFile() {
		return userFile;
	}

	public UserFileTable getPhotoFile() {
		return photoFile;
	}

	public AccountInfo getTokenUser() {
		return tokenUser;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Set by the caller after construction; the constructor never fills uuid or remoteAddr.
	 */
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

	@Override
	public String toString() {
		return toDebugString(false);
	}

	public String toDebugString(){
		return toDebugString(true);
	}
	/**
	 * Dereferences tokenUser and userFile, so it relies on the constructor having set them; the
	 * isDebug flag changes only how photoFile is rendered.
	 */
	private String toDebugString(boolean isDebug) {
		StringBuilder tos=new StringBuilder();
		tos.append("Token:").append(token).append("(Account:").append(tokenUser.getAccount()).append(")");
		tos.append(", FileId:").append(fileId);
		tos.append(", SizeType:").append(sizeType);
		tos.append(", Preview:").append(preview);
		tos.append(", UserFile:").append(userFile.toString());
		if (photoFile!=null){
			tos.append(", SubsidiaryPhotoFile:");
			if (isDebug){
				tos.append(photoFile.toDebugString());
			}else{
				tos.append(photoFile.toString());
			}
		}
		tos.append(", UserAgent:").append(userAgent);
		return tos.toString();
	}	
}
