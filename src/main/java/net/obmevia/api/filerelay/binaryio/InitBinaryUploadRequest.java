/*
 * Parses the parameters that start a binary upload from a servlet request, all in the constructor,
 * and holds them for later steps; some can be overwritten through setters. Ids are parsed as Long.
 * A malformed parent, reuse or sync folder id fails the whole request with APIException code 3,
 * while a malformed file size is ignored. The account info and UUID are never read from the
 * request and stay null until set. toString omits the file name and checksum, which only
 * toDebugString adds.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import net.obmevia.dao.omnistore.modal.AccountInfo;

import org.apache.commons.lang.math.NumberUtils;

public class InitBinaryUploadRequest {
	public static final String PARAM_IS_GROUPAWARE = "igw";
	private String _token = null; 
	private String _rawFileName =null; 
	private String _fileDisplay = null;
	private Long _parentFolderId =null;
	private Long  _fileId =null; 
	private String _transId = null;
	private String _checksum = null;
	private String _attribute =null;
	private int _encrypted = 0;
	private int _backup = 0;
	private Long _syncFolderId = null;
	private Long _fileSize = null;
	private boolean _isRescuing = false;
	private boolean isGroupAware = false;
	private boolean autoVersion = false;
	private AccountInfo aInfo = null;
	private String uuid = null;
	

	public InitBinaryUploadRequest(HttpServletRequest req) throws APIException  {
		String tmp =null;
		tmp = req.getParameter("tk");
		if( tmp!=null && tmp.trim().length() > 0 ) {
			_token = tmp.trim();
		}
		
		// The na value is kept as received in _fileDisplay. Its Base64 decoding, read as UTF-8,
		// becomes _rawFileName. A missing or blank value leaves both null.
		tmp = req.getParameter("na");
		if( tmp!=null && tmp.trim().length() > 0 ) {
			_fileDisplay = tmp;
			try {
				_rawFileName = Base64.decodeFastToString(_fileDisplay, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new APIException(3, "FileName do base64 decode error",e);
			}		

		}
		
		// A non-numeric value throws APIException code 3 rather than being ignored; fi and sc
		// below follow the same rule.
		tmp = req.getParameter("pa") ;
		if( tmp!=null && tmp.trim().length() > 0 ) {
			try{
				_parentFolderId = Long.valueOf(tmp.trim());
			}catch(NumberFormatException e){
				throw new APIException(3, "Parent folderId is invalid",e);
			}
		}
		
		tmp= req.getParameter("tx") ;
		if(tmp!=null && tmp.trim().length()>0){
			_transId = tmp.trim();
		}

		tmp= req.getParameter("fi") ;
		if(tmp!=null && tmp.trim().length()>0){
			try{
				_fileId = Long.valueOf(tmp.trim());
				
			}catch(NumberFormatException e){
				throw new APIException(3, "Reuse fileId is invalid",e);
			}
		}
		
		// Unlike the other text parameters, a present but blank sg is kept as an empty string
		// rather than null.
		tmp = req.getParameter("sg");	
		if(tmp!=null){
			_checksum =tmp.trim();
		}

		// Non-numeric text gives 0 instead of failing; bk below is handled the same way.
		tmp = req.getParameter("en");
		if(tmp!=null && tmp.trim().length()>0){
			this._encrypted = NumberUtils.toInt(tmp, 0);
		}

		tmp = req.getParameter("at");
		if( tmp!=null && tmp.trim().length() > 0 ) {	
			try {
				// The attribute arrives URL-encoded and is stored decoded, so a%20b becomes "a b".
				this._attribute =URLDecoder.decode(tmp.trim(),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new APIException(3, "FileAttribute do urldecoding error",e);
			}
		}
	
		tmp= req.getParameter("bk") ;
		if(tmp!=null && tmp.trim().length()>0){
			this._backup = NumberUtils.toInt(tmp, 0);
		}
		tmp= req.getParameter("sc") ;
		if(tmp!=null && tmp.trim().length()>0){
			try{
				_syncFolderId = Long.valueOf(tmp);
			}catch(NumberFormatException e){
				throw new APIException(3, "Sync folderId is invalid",e);
			}			
		}
		tmp= req.getParameter("fs") ;
		if(tmp!=null && tmp.trim().length()>0){
			// An unparsable size is dropped silently and _fileSize stays null, which toDebugString
			// prints as NULL.
			try{
				_fileSize = Long.valueOf(tmp);
			}catch(NumberFormatException e){
			}			
		}		
		
		// Each of the three flags defaults to false when its parameter is missing.
		this._isRescuing = StringUtils.toBoolean(req.getParameter("ir"),false);
		this.isGroupAware = StringUtils.toBoolean(req.getParameter(PARAM_IS_GROUPAWARE),false);
		this.autoVersion = StringUtils.toBoolean(req.getParameter("av"),false);
	}
	public boolean isGroupAware() {
		return isGroupAware;
	}	

	public String getToken() {
		return _token;
	}

	public String getFileDisplay() {
		return _fileDisplay;
	}
	public String getRawFileName() {
		return _rawFileName;
	}

	public Long getParentFolderId() {
		return _parentFolderId;
	}

	public Long getFileId() {
		return _fileId;
	}
	
	/**
	 * Replaces the reuse file id parsed from fi.
	 */
	public void setFileId(Long fileId) {
		this._fileId =fileId;
	}
	
	public String getTransactionId() {
		return _transId;
	}
	
	public String getChecksum() {
		return _checksum;
	}
	
	/**
	 * Replaces the checksum read from sg.
	 */
	public void setChecksun(String chksum){
		this._checksum =chksum;
	}
 
	public String getAttribute() {
		return _attribute;
	}	

	public int getEncryptedFlag() {
		return _encrypted ;
	}
	
	public int getBackupFlag() {
		return _backup;
	}

	public Long getSyncFolderId() {
		return _syncFolderId;
	}
	
	public Long getFileSize() {
		return _fileSize;
	}
	
	public void setAttribute(String attribute) {
		this._attribute =attribute;
	}

	public void setTransactionId(String transId) {
		this._transId =transId;
	}
	
	public boolean isRescuing() {
		return this._isRescuing;
	}
	
	public AccountInfo getAInfo() {
		return aInfo;
	}
	public void setAInfo(AccountInfo info) {
		this.aInfo = info;
	}
	public String getUUID() {
		return uuid;
	}
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}
	public boolean getAutoVersion() {
		return autoVersion;
	}
	public void setAutoVersion(boolean autoVersion) {
		this.autoVersion = autoVersion;
	}
	public String toString() {
		return this.toDebugString(false);
	}
	
	public String toDebugString() {
		return this.toDebugString(true);
	}
	
	/**
	 * With secure true, the file display, the decoded name and the checksum are added. toString
	 * passes false, so its output carries neither the name nor the checksum.
	 */
	public String toDebugString(boolean secure) {
		StringBuilder msg = new StringBuilder();

		msg.append("Token=").append(this._token);
		msg.append(", Parent FolderId=").append(this._parentFolderId);
		msg.append(", FileSize=").append((this._fileSize == null) ? "NULL" : this._fileSize);
		msg.append(", Attribute=").append(this._attribute);
		msg.append(", IsEncrypted=").append(this._encrypted);
		msg.append(", IsBackup=").append(this._backup);
		msg.append(", Reuse FileId=").append(this._fileId);
		msg.append(", Sync FolderId=").append(this._syncFolderId);
		msg.append(", TransactioinId=").append(this._transId);
		
		if (secure) {
			msg.append(", FileDisplay=").append(this._fileDisplay);
			msg.append(", FileName=").append(this._rawFileName);
			msg.append(", CheckSum=[").append(this._checksum).append("]");
		}
		
		msg.append(", IsRescued=").append(this._isRescuing);
		msg.append(", autoVersion=").append(this.autoVersion);
		
		return msg.toString();
	}

}
