/*
 * Validates a request for a full-text companion of a user file and settles whether an existing
 * companion record can still be served. The constructor does all the work on one database
 * connection, in this order: it reads the parameters, loads the user file, and loads the companion
 * record of type "FTF_<kind>". It then drops a stale or missing companion inside a transaction,
 * handles last-access and If-Modified-Since for a usable one, and checks group read access for
 * non-owners. The getters expose the results, and a null companion file means no usable record
 * remains.
 */
package net.obmevia.api.filerelay.v1_1.companion;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.dao.omnistore.model.BaseCompanionFileModalDAO;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.DBUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.api.filerelay.binaryio.WebGroupAwareEntryManager;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class GetFullTextCompanionRequest {
	private Logger log = null;
	/**
	 * The -999 sentinel means "fi not given". Any negative value left after parsing is rejected
	 * with code 417.
	 */
	private long _fileId = -999;
	/**
	 * Stays 0 when "k" is absent or not numeric, because NumberUtils.toInt falls back to 0.
	 */
	private int _kind = 0;
	private int _preview = 0;
	private String _uuid = null;
	private String _remoteAddr = null;
	/**
	 * Comes from the x-token header, or else from the token that RequestParser pulls out of the
	 * request.
	 */
	private String token = null;
	private UserFileTable _userFile = null;
	private CompanionFileModal _companionFile = null;
	private AccountInfo _accountInfo = null;
	private String _userAgent = null;
	private String _companionType = null;
	private String _companionFileName = null;
	/**
	 * True only when "fue" parses to exactly 1. Values such as "2" or "abc" leave it false.
	 */
	private boolean forceUrlEncode = false;
	
	public GetFullTextCompanionRequest(HttpServletRequest req,AmberOSToken amosToken,Logger logger,String uuid) throws APIException {
		this.log = logger;
		this._uuid = uuid;
		StringBuilder msg = new StringBuilder();
		// Read straight from the servlet parameters, not from the map that splitParameter builds.
		String fueStr = req.getParameter("fue");
		if(!StringUtils.isBlank(fueStr)) {
			int fueValue = NumberUtils.toInt(fueStr, 0);
			this.forceUrlEncode = (1 == fueValue);
		}
		this._userAgent = req.getHeader("User-Agent");
		// This one-element array is an out-parameter, so splitParameter can hand back a token
		// along with the map.
		String[] tmpToken = new String[1];
		
		Map<String,String> params = RequestParser.splitParameter(req,tmpToken);
		if(params!=null) {
			// The header wins, and the parsed token is used only when the header is missing or
			// blank.
			this.token = req.getHeader("x-token");
			if((this.token==null || this.token.trim().length()==0) && tmpToken[0]!=null && tmpToken[0].trim().length()>0) {
				this.token = tmpToken[0];
			}
		}else {
			throw new APIException(999,"Parameters is insufficient!");
		}
		
		String tmp = params.get("fi");
		if(tmp!=null && tmp.trim().length()>0) {
			try {
				// A value like "12a" fails here with code 3. A value like "-5" parses but is
				// rejected by the negative check below.
				this._fileId = Long.valueOf(tmp);
			}catch(NumberFormatException e) {
				throw new APIException(3,"FileId is invalid:" + e.getMessage());
			}
		}
		
		tmp = params.get("k");
		if(tmp!=null && tmp.trim().length()>0) {
			this._kind = NumberUtils.toInt(tmp,0);
		}
		
		tmp = params.get("pv");
		if(tmp!=null && tmp.trim().length()>0) {
			this._preview = NumberUtils.toInt(tmp,0);
		}

		if(this._fileId<0) {
			throw new APIException(417,"Parameters is insufficient!");
		}
		
		// For example, k=3 gives "FTF_3". This string is the type key for every companion lookup
		// and last-access update that follows.
		StringBuilder type = new StringBuilder("FTF_");
		type.append(this._kind);
		this._companionType = type.toString();
	
		if(req.getAttribute("webrelay.AccountInfo")!=null) {
			this._accountInfo = (AccountInfo)req.getAttribute("webrelay.AccountInfo");
		}
		
		// This single connection is shared by every DAO call below and is closed in the outer
		// finally.
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e2) {
			msg.delete(0, msg.length());
			msg.append("Open db connection error:").append(e2.getMessage());
			throw new APIException(999,msg.toString(),e2);
		}
		
		try {
			try {
				this._userFile = UserFileTableDAO.GetUserFileByFileId(this._fileId, conn);
				if(this._userFile==null) {
					msg.delete(0, msg.length());
					msg.append("Get user file information fail: No record found, FileId:").append(this._fileId);
					throw new APIException(219,msg.toString());
				}
			} catch (SQLException e) {
				msg.delete(0, msg.length());
				msg.append("Get user file information error:").append(e.getMessage());
				msg.append(", FileId:").append(this._fileId);
				throw new APIException(999,msg.toString(),e);
			}
			
			try {
				// A null result is not an error here. It simply skips the staleness and access
				// handling.
				this._companionFile = BaseCompanionFileModalDAO.getInstance().getCompanionFileByIdType(conn, this._fileId, this._companionType);
			}catch (SQLException e) {
				msg.delete(0, msg.length());
				msg.append("Get companion file information error:").append(e.getMessage());
				msg.append(", FileId:").append(this._fileId);
				throw new APIException(999,msg.toString(),e);
			}
			
			if(this._companionFile!=null) {
				msg.delete(0, msg.length());
				msg.append("Found companion file (").append(this._companionFile.getCompanionID()).append(")");
				this.log.info(uuid + msg.toString());
				
				// Both storage locations go together to the existence check and to the
				// recycled-location update.
				String[] location = {this._companionFile.getLocation1(), this._companionFile.getLocation2()};
				
				//check whether companion file was created before the file's last scan
				boolean isRenew = this._companionFile.getCreatedTime().compareTo(new Timestamp(this._userFile.getLastScanTime().getTime()))<0;
				
				//existence flags, index: 0 for location1, 1 for location2 
				boolean isExisted[] = {true,true};
				msg.delete(0, msg.length());
				if(!isRenew) {
					try {
						// Storage is checked only when the timestamps have not already marked the
						// companion stale. A false from fileExists turns isRenew on.
						isRenew = !AmosUtils.fileExists(amosToken, location);
					} catch (IOException e) {
						throw new APIException(999,e.getMessage());
					} catch (RestAPIException e) {
						throw new APIException(999,e.getMessage());
					}
					if(isRenew) {
						msg.append(") Companion files has been missing, re-creating companion file!");
						this.log.info(uuid + msg.toString());
					}
				}else {
					msg.append("The file has been renew, re-creating subsidiary photo file!");
					this.log.info(uuid + msg.toString());
				}
					
				// The stale record is removed in one transaction, so the recycle step and the
				// delete commit or roll back together.
				if(isRenew) {
					try {
						try {
							conn.setAutoCommit(false);
						} catch (SQLException e1) {
							msg.delete(0, msg.length());
							msg.append("Changing auto-commit mode error:").append(e1.getMessage());
							throw new APIException(999,msg.toString(), e1);
						}
						
						// isExisted is never changed from {true,true}, so this test reduces to the
						// companion not being flagged as an original file. Recycle failures are
						// only logged and do not stop the delete.
						if((!this._companionFile.getIsOrigFile()) && (isExisted[0] || isExisted[1])) {
							StorageLocationModal photoLocation = new StorageLocationModal(location,false);
							try {
								if(!UserFileTableDAO.UpdateRecyledLocation(photoLocation, conn)){
									msg.delete(0, msg.length());
									msg.append("Putting old subsidiary photo into recycled table fail!");
									this.log.error(uuid + msg.toString());
								}
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Putting old companion into recycled table error:").append(e.getMessage());
								this.log.error(uuid + msg.toString());
							}
						}
						try {
							// The delete uses the companion's own original file id and type. Zero
							// rows affected counts as failure, which rolls back the transaction.
							int ret = BaseCompanionFileModalDAO.getInstance().deleteCompanionFileByIdType(conn, this._companionFile.getOrigFileId(), this._companionFile.getType());
							if(!(ret>0)) {
								msg.delete(0, msg.length());
								msg.append("Remove old companion of FileId(");
								msg.append(this._userFile.getFileid()).append(") fail");
								throw new APIException(999,msg.toString());
							}	
						} catch (SQLException e) {
							msg.delete(0, msg.length());
							msg.append("Remove old companion of FileId(").append(this._userFile.getFileid());
							msg.append(") fail, error:").append(e.getMessage());
							throw new APIException(999,msg.toString(),e);
						}
						
						try {
							conn.commit();
						} catch (SQLException e) {
							msg.delete(0, msg.length());
							msg.append("Committing data change error:").append(e.getMessage());
							throw new APIException(999,msg.toString(), e);
						}
					}catch(APIException e) {
						try {
							conn.rollback();
						} catch (SQLException e1) {
							msg.delete(0, msg.length());
							msg.append("Rollback data error:").append(e1.getMessage());
							this.log.error(uuid + msg.toString());							
						}
						throw e;
					}finally {
						// Auto-commit is restored on every path before the connection is closed.
						// An error here throws a new 999 that replaces any exception already in
						// flight.
						try {
							conn.setAutoCommit(true);
						} catch (SQLException e1) {
							msg.delete(0, msg.length());
							msg.append("Changing auto-commit mode error:").append(e1.getMessage());
							throw new APIException(999,msg.toString(), e1);
						}					
					}
	
					// Clearing the field skips the access-time block below, and getCompanionFile
					// then returns null.
					this._companionFile = null;
				}
			}
			
			if(this._companionFile!=null) {
				msg.delete(0, msg.length());
				msg.append("Update companion file's last access time ");
				try {
					// The value 2 is passed as the state argument. A failed or zero-row update is
					// only logged and does not fail the request.
					int ret = BaseCompanionFileModalDAO.getInstance().updateCompanionFileLastAccessTimeStateByIdType(conn,2,this._fileId,this._companionType);
					if(ret>0) {
						msg.append("successful!");
						this.log.info(uuid + msg.toString());
					}else {
						msg.append("fail!");
						this.log.error(uuid + msg.toString());
					}
				} catch (SQLException e) {
					msg.append("error:").append(e.getMessage());
					this.log.error(uuid + msg.toString());
				}
				
				// The conditional GET compares against the user file's last scan time, not the
				// companion's time. For example, a header of 10:00 GMT with a last scan at 09:30
				// is at or after the scan, so -304 is thrown.
				String modified_Since = req.getHeader("If-Modified-Since");
				if(modified_Since!=null && modified_Since.trim().length()>0) {
					// A new formatter is built per request from the configured GMT pattern, locale
					// and time zone. An unparsable header fails with 999 and is not ignored.
					SimpleDateFormat sdf = new SimpleDateFormat(FileRelayAPIConfig.DATE_FORMAT_GMT.getPattern(),FileRelayAPIConfig.DATE_FORMAT_GMT.getLocale());
					sdf.setTimeZone(FileRelayAPIConfig.DATE_FORMAT_GMT.getTimeZone());
					Date since = null;
					try {
						since = sdf.parse(modified_Since);
					} catch (ParseException e) {
						msg.delete(0, msg.length());
						msg.append("Convert If-Modified-Since (").append(modified_Since).append(") to date error");
						msg.append(", Error Message:").append(e.getMessage());
						msg.append(", Error Offset:").append(e.getErrorOffset());						
						throw new APIException(999,msg.toString());
					}
					
					if(since!=null && since.compareTo(this._userFile.getLastScanTime())>=0) {
						throw new APIException(-304,"SC_NOT_MODIFIED");
					}
				}
			}
				
			//non-owners need group read access to the file
			if(this._userFile.getAccount()!=this._accountInfo.getAccount()) {
				//the user is not a content provider!!
				if(!GroupAwareEntryManager.getInstance().isContentProvider(this._userFile.getAccount())) {
					// The return value of this call is not kept. Only content-provider owners skip
					// it.
					WebGroupAwareEntryManager.getInstance().getGroupFileReadACL(this._accountInfo.getAccount(),this._userFile.getFileid());
				}
			}
		}finally {
			try {
				// This runs even when an exception is propagating. A close failure becomes a 999
				// that replaces the earlier exception.
				DBUtils.close(conn);
			} catch (SQLException e1) {
				msg.delete(0, msg.length());
				msg.append("Closing db connection error:").append(e1.getMessage());
				throw new APIException(999,msg.toString(), e1);
			}
		}
	}

	public long getFileId() {
		return this._fileId;
	}
	
	public int getKind() {
		return this._kind;
	}
	
	public int getPreview() {
		return this._preview;
	}
	
	public UserFileTable getUserFile() {
		return this._userFile;
	}
	
	public CompanionFileModal getCompanionFile() {
		return this._companionFile;
	}
	
	public AccountInfo getAccountInfo() {
		return this._accountInfo;
	}
	
	public String getUuid() {
		return this._uuid;
	}

	/**
	 * The constructor fills this from its uuid argument, and the setter can replace it later.
	 */
	public void setUuid(String _uuid) {
		this._uuid = _uuid;
	}
	
	public String getRemoteAddr() {
		return this._remoteAddr;
	}
	
	/**
	 * The constructor never sets this, so it stays null until the setter is called.
	 */
	public void setRemoteAddr(String addr) {
		this._remoteAddr = addr;
	}
	
	public String getUserAgent() {
		return this._userAgent;
	}
	
	public String getCompanionFileName() {
		return this._companionFileName;
	}
	
	/**
	 * Like the remote address, this is only set from outside, and toDebugString leaves it out
	 * while it is null.
	 */
	public void setCompanionFileName(String fileName) {
		this._companionFileName = fileName;
	}
	
	public String getCompanionType() {
		return this._companionType;
	}
	
	/**
	 * This uses the non-debug form, so isDebug=false is passed on to the user file's output.
	 */
	public String toString() {
		return toDebugString(false);
	}
	
	public String toDebugString() {
		return toDebugString(true);
	}
	
	public boolean isForceUrlEncode() {
		return this.forceUrlEncode;
	}

	/**
	 * The file id, kind, companion type, preview and user agent are always printed. The user file,
	 * companion, file name and account are appended only when they are non-null. isDebug affects
	 * only the user file's part.
	 */
	public String toDebugString(boolean isDebug) {
		StringBuilder msg = new StringBuilder();
		msg.append("FileId:").append(this._fileId).append(", Kind:").append(this._kind);
		msg.append(", CompanionType:").append(this._companionType).append(", Preview:").append(this._preview);
		
		if(this._userFile!=null) {
			msg.append(", UserFile:").append(this._userFile.toDebugString(isDebug));
		}
		if(this._companionFile!=null) {
			msg.append(", Companionfile:").append(this._companionFile.toString());
		}
		if(this._companionFileName!=null) {
			msg.append(", CompanionFileName:").append(this._companionFileName);
		}
		if(this._accountInfo!=null) {
			msg.append(", AccountInfo:").append(this._accountInfo.toString());
		}
		msg.append(", UserAgent:").append(this._userAgent);

		return msg.toString();
	}
}
