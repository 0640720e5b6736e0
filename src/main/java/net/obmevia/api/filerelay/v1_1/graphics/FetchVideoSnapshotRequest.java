/*
 * Parses and validates a request for a video file's snapshot image, all inside the constructor,
 * and exposes the results through getters. The constructor reads the fue and fss query parameters,
 * then the token and the fi/pv values split out by RequestParser. Over one database connection it
 * loads the user file record and any companion snapshot record of the requested graphic type, and
 * drops that record when it predates the file's last scan or its stored copies are gone. It then
 * answers If-Modified-Since, resolves the token's account and checks read access, closing the
 * connection on every path. Failures surface as APIException with numeric return codes.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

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
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class FetchVideoSnapshotRequest {
	private static final String __ = "_";
	private Logger log = null;
	/**
	 * -1 marks that no fi parameter was given; any value still negative after parsing is rejected
	 * with code 417.
	 */
	private long fileId = -1;
	private int preview = 0;
	private String uuid = null;
	private String remoteAddr = null;
	private String token = null;
	private UserFileTable userFile = null;
	private CompanionFileModal photoFile = null;
	private AccountInfo tokenUser = null;
	private String userAgent =null;
	/**
	 * Companion file type that is looked up and updated; a non-negative fss is appended to it, so
	 * fss=2 gives VSS_2.
	 */
	private String graphicType = "VSS";
	private String photoFileName = null;
	private boolean forceUrlEncode = false;
	/**
	 * Stays -1 when fss is absent or not numeric, and graphicType then keeps the plain VSS value.
	 */
	private int fss = -1;
	public FetchVideoSnapshotRequest(final HttpServletRequest req, final AmberOSToken amosToken,
			final Logger logger, final String uuid) throws APIException {
		this.log = logger;
		this.uuid = uuid;
		StringBuilder msg = new StringBuilder();
		String fueStr = req.getParameter("fue");
		if (!StringUtils.isBlank(fueStr)) {
			// Any value other than 1, including unparsable text, leaves forced URL encoding off.
			int onOrOf = NumberUtils.toInt(fueStr, 0);
			forceUrlEncode = (1 == onOrOf);
		}
		String fssStr = req.getParameter("fss");
		if (!StringUtils.isBlank(fssStr)) {
			fss = NumberUtils.toInt(fssStr, -1);
			if (fss >= 0) {
				graphicType += "_" + fss;
			}
		}
		userAgent = req.getHeader("User-Agent");
		String[] tmpToken = new String[1];
		// tmpToken is a one-slot out parameter that splitParameter may fill with a token; a null
		// map ends the constructor with code 999.
		Map<String, String> params = RequestParser.splitParameter(req, tmpToken);
		if (params != null) {
			// Fetch token from header first
			token = req.getHeader("x-token");
			// The x-token header wins; the token parsed from the parameters is used only when the
			// header is absent or blank.
			if ((token == null || token.trim().length() == 0)
					&& (tmpToken[0] != null && tmpToken[0].trim().length() > 0)) {
				token = tmpToken[0];
			}
			// FileId
			String tmp = params.get("fi");
			if (tmp != null && tmp.trim().length() > 0) {
				try {
					// Text such as 12a makes Long.valueOf throw, which becomes code 3; a parsed
					// negative number falls through to the 417 check instead.
					fileId = Long.valueOf(tmp);
				} catch (NumberFormatException e) {
					throw new APIException(3, "FileId is invalid:"
							+ e.getMessage());
				}
			}

			// Preview flag
			tmp = params.get("pv");
			if (tmp != null && tmp.trim().length() > 0) {
				// Unparsable preview text falls back to 0.
				preview = NumberUtils.toInt(tmp, 0);
			}

			// Check params
			if (fileId < 0) {
				throw new APIException(417, "Parameters is insufficient!");
			}
			Connection conn = null;
			
			try {
				// Opened before the outer try, so a failure here needs no close; from here on the
				// finally at the end always closes it.
				conn = ConnectionUtil.getConnection();
			} catch (SQLException e2) {
				msg.delete(0, msg.length());
				msg.append("Open db connection error:").append(e2.getMessage());
				throw new APIException(999, msg.toString(), e2);
			}

			
			// Get UserFile
			try {
				try {
					userFile = UserFileTableDAO.GetUserFileByFileId(fileId,
							conn);
					// The nested try keeps the two failures apart: no record gives code 219, while
					// an SQL error gives 999.
					if (userFile == null) {
						msg.delete(0, msg.length());
						msg.append(
								"Get user file information fail: No record found, FileId:")
								.append(fileId);
						throw new APIException(219, msg.toString());
					}
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Get user file information error:").append(
							e.getMessage());
					msg.append(", FileId:").append(fileId);
					throw new APIException(999, msg.toString(), e);
				}

				// Get Video Snapshot File
				
				try {
					// A null result only means no snapshot of this type exists yet and is not an
					// error.
					photoFile = BaseCompanionFileModalDAO.getInstance()
							.getCompanionFileByIdType(conn, fileId, graphicType);
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Get video snapshot file information error:")
							.append(e.getMessage());
					msg.append(", FileId:").append(fileId);
					throw new APIException(999, msg.toString(), e);
				}

				//Renew/Check Location uuid
				if (photoFile != null) {
					msg.delete(0, msg.length());
					msg.append("Found video snapshot file (")
							.append(photoFile.getCompanionID()).append(")");
					log.info(uuid + msg.toString());

					String[] location = new String[] { photoFile.getLocation1(),
							photoFile.getLocation2() };

					// The snapshot is stale when it was created before the file's last scan, e.g.
					// created at 10:00 and scanned at 11:00 gives compareTo < 0, so it is renewed
					// without checking storage.
					boolean isRenew = (photoFile.getCreatedTime().compareTo(
							new Timestamp(userFile.getLastScanTime().getTime())) < 0);
					boolean[] isExisted = new boolean[] { true, true };

					msg.delete(0, msg.length());
					if (!isRenew) {
						try {
							// Storage is checked only for a snapshot that is still current; if
							// fileExists reports false for the two locations, renewal is forced as
							// well.
							isRenew = !AmosUtils.fileExists(amosToken, location);
						} catch (IOException e) {
							throw new APIException(999, e.getMessage());
						} catch (RestAPIException e) {
							throw new APIException(999, e.getMessage());
						}

						if (isRenew) {
							msg.append(
									"Video snapshot files has been missing, re-creating video snapshot file!");
							log.info(uuid + msg.toString());
						}
					} else {
						msg.append(
								"The file has been renew, re-creating video snapshot file!");
						log.info(uuid + msg.toString());
					}

					if (isRenew) {
						// Remove old video snapshot file
						try {
							try {
								// Recycling the old locations and deleting the record run as one
								// transaction, committed together or rolled back when any
								// APIException escapes.
								conn.setAutoCommit(false);
							} catch (SQLException e1) {
								msg.delete(0, msg.length());
								msg.append("Changing auto-commit mode error:")
										.append(e1.getMessage());
								throw new APIException(999, msg.toString(), e1);
							}
							// Put file' location to recycled table
							if (!photoFile.getIsOrigFile() && (isExisted[0] || isExisted[1])) {
								StorageLocationModal photoLocation = new StorageLocationModal(
										location, false);
								try {
									// A recycle failure is only logged, so the delete still goes
									// ahead.
									if (!UserFileTableDAO.UpdateRecyledLocation(
											photoLocation, conn)) {
										msg.delete(0, msg.length());
										msg.append(
												"Putting old video snapshot into recycled table fail!");
										log.error(uuid + msg.toString());
									}
								} catch (SQLException e) {
									msg.delete(0, msg.length());
									msg.append(
											"Putting old video snapshot into recycled table error:")
											.append(e.getMessage());
									log.error(uuid + msg.toString());
								}
							}
							try {
								// Deleting zero rows counts as a failure and triggers the rollback
								// below.
								if (BaseCompanionFileModalDAO.getInstance().deleteCompanionFileByIdType(conn,
										photoFile.getOrigFileId(), photoFile.getType()) <= 0) {
									msg.delete(0, msg.length());
									msg.append("Remove old video snapshot of FileId(");
									msg.append(userFile.getFileid()).append(") fail");
									throw new APIException(999, msg.toString());
								}
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Remove old video snapshot of FileId(")
										.append(userFile.getFileid());
								msg.append(") fail, error:").append(e.getMessage());
								throw new APIException(999, msg.toString(), e);
							}
							try {
								conn.commit();
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Committing data change error:").append(
										e.getMessage());
								throw new APIException(999, msg.toString(), e);
							}
						} catch (APIException e) {
							// A rollback failure is only logged, and the original APIException is
							// still rethrown.
							try {
								conn.rollback();
							} catch (SQLException e1) {
								msg.delete(0, msg.length());
								msg.append("Rollback data error:").append(
										e1.getMessage());
								log.error(uuid + msg.toString());
							}
							throw e;
						} finally {
							try {
								// Restores auto-commit for the later update and lookups on the
								// same connection; an error here replaces any exception already in
								// flight.
								conn.setAutoCommit(true);
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Changing auto-commit mode error:")
										.append(e.getMessage());
								throw new APIException(999, msg.toString(), e);
							}
						}
						// Null tells the caller a new snapshot must be made, and it skips the
						// access-time update and the If-Modified-Since check below.
						photoFile = null;
					}
				}
				if (photoFile != null) {
					// Update access time if not new
					msg.delete(0, msg.length());
					msg.append("Update companion file's last access time ");
					try {
						// A failed or erroring access-time update is only logged and never aborts
						// the request.
						if (BaseCompanionFileModalDAO.getInstance().updateCompanionFileLastAccessTimeStateByIdType(conn,
								2, fileId, graphicType) > 0) {
							msg.append("successful!");
							log.info(uuid + msg.toString());
						} else {
							msg.append("fail!");
							log.error(uuid + msg.toString());
						}
					} catch (SQLException e) {
						msg.append("error:").append(e.getMessage());
						log.error(uuid + msg.toString());
					}
					
					// Support if-modified
					String modified_Since = req.getHeader("If-Modified-Since");
					if (modified_Since != null
							&& modified_Since.trim().length() > 0) {
						// The parser is built per request from the configured GMT pattern, locale
						// and time zone.
						SimpleDateFormat sdf = new SimpleDateFormat(
								FileRelayAPIConfig.DATE_FORMAT_GMT.getPattern(),
								FileRelayAPIConfig.DATE_FORMAT_GMT.getLocale());
						sdf.setTimeZone(FileRelayAPIConfig.DATE_FORMAT_GMT
								.getTimeZone());
						Date since = null;
						try {
							since = sdf.parse(modified_Since);
						} catch (ParseException e) {
							msg.delete(0, msg.length());
							msg.append("Convert If-Modified-Since (")
									.append(modified_Since)
									.append(") to date error");
							msg.append(", Error Message:").append(
									e.getMessage());
							msg.append(", Error Offset:").append(
									e.getErrorOffset());
							throw new APIException(999, msg.toString());
						}
						
						// A since date equal to or later than the file's last scan means the
						// client's copy is current, which is signalled as code -304.
						if (since != null && since.compareTo(userFile.getLastScanTime()) >= 0) {
							throw new APIException(-304, "SC_NOT_MODIFIED");
						}
					}
				}

				// Fetch Token account information
				if (token == null || token.trim().length() == 0) {
					// The token is checked only after the database work above, so a blank token is
					// reported after the file checks have passed.
					throw new APIException(2, "Token is empty!");
				} else {
					// An AccountInfo already stored on the request under webrelay.AccountInfo is
					// reused; only without one is the token table queried.
					if (req.getAttribute("webrelay.AccountInfo") != null) {
						tokenUser = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
					}
					if (tokenUser == null) {
						try {
							tokenUser = TokenTableDAO.getAccountByToken(token);
						} catch (SQLException e1) {
							msg.delete(0, msg.length());
							msg.append(
									"Fetching user information by token (")
									.append(token).append(") error:")
									.append(e1.getMessage());
							throw new APIException(2, msg.toString());
						}
					}
					if (tokenUser == null) {
						msg.delete(0, msg.length());
						msg.append("Fetching user information by token (")
								.append(token)
								.append(") fail: Record not found");
						throw new APIException(2, msg.toString());
					}
					// Check the permission
					if (userFile.getAccount() != tokenUser.getAccount()) {
						// Check if launch from content provider
						if (GroupAwareEntryManager.getInstance().isContentProvider(userFile.getAccount()))
							return;
						WebGroupAwareEntryManager.getInstance().getGroupFileReadACL(tokenUser.getAccount(), userFile.getFileid());
					}
				}
			} finally {
				try {
					// Runs on success, on the early return and on every exception; a close error
					// replaces any exception already in flight.
					DBUtils.close(conn);
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Closing db connection error:").append(
							e.getMessage());
					throw new APIException(999, msg.toString(), e);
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

	public CompanionFileModal getPhotoFile() {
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

	public int getFss() {
		return fss;
	}

	/**
	 * Set only through the setter, never by the constructor.
	 */
	public String getPhotoFileName() {
		return photoFileName;
	}

	public void setPhotoFileName(String photoFileName) {
		this.photoFileName = photoFileName;
	}

	public String getGraphicType() {
		return graphicType;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toDebugString() {
		return toString(true);
	}

	public boolean isForceUrlEncode() {
		return forceUrlEncode;
	}

	/**
	 * tokenUser is dereferenced without a null check, so it must be set before this is called;
	 * isDebug is passed on to the user file's own debug string.
	 */
	public String toString(boolean isDebug) {
		StringBuilder tos = new StringBuilder();
		tos.append("Token:").append(token).append("(Account:")
				.append(tokenUser.getAccount()).append(")")
				.append(", FileId:").append(fileId)
				.append(", GraphicType:").append(graphicType)
				.append(", Preview:").append(preview);
		if (userFile != null) {
			tos.append(", UserFile:").append(userFile.toDebugString(isDebug));
		}
		if (photoFile != null) {
			tos.append(", VideoSnapshot:").append(photoFile.toString());
		}
		if (photoFileName != null) {
			tos.append(", VideoSnapshotFileName:").append(photoFileName);
		}
		tos.append(", UserAgent:").append(userAgent);
		return tos.toString();
	}
}
