/*
 * Validates a request for a resized companion photo of a stored file and gathers everything needed
 * to serve it, all inside the constructor. It reads the request parameters and token, then uses
 * one database connection to load the user file and any companion image of the requested graphic
 * type. A companion that is older than the file's last scan, or whose stored copies are missing,
 * has its index row removed in a transaction so that it will be rebuilt. The constructor then
 * answers If-Modified-Since, checks the token's account and read access, and closes the connection
 * on every path. Getters expose the results, and a null photo file afterwards means no usable
 * companion is recorded.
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

public class DirectResizedPhotoRequest {
	private Logger log = null;
	private String token;
	/**
	 * The -999 default means pfd was absent; the constructor rejects any negative id with code
	 * 417, so a constructed instance always holds a non-negative id.
	 */
	private long fileId = -999;
	private int sizeType = 0;
	/**
	 * Set only by initSize, and only when the value has a positive width and a positive height;
	 * while it stays null, sizeType supplies the graphic-type suffix instead.
	 */
	private String size ;
	private int preview = 0;
	private String uuid = null;
	private String remoteAddr;
	private UserFileTable userFile = null;
	private CompanionFileModal photoFile = null;
	private AccountInfo tokenUser = null;
	private String userAgent = null;
	private String graphicType = null;
	private String photoFileName = null;
	private boolean forceUrlEncode = false;
	private AmberOSToken amosToken;
	/**
	 * Holds {width, height} and is parsed together with size, so it is non-null exactly when size
	 * is.
	 */
	private int[] photosize;
	private static final String Deli = "x";

	/**
	 * Every rejected input, missing record, database error, not-modified match or bad token ends
	 * in an APIException, so an instance that finishes construction always has userFile and
	 * tokenUser set.
	 */
	public DirectResizedPhotoRequest(final HttpServletRequest req,
			AmberOSToken amosToken, final Logger logger, final String uuid)
			throws APIException {
		this.log = logger;
		this.uuid = uuid;
		this.amosToken = amosToken;
		StringBuilder msg = new StringBuilder();
		this.userAgent = req.getHeader("User-Agent");
		// One-slot array handed to RequestParser.splitParameter; its first slot is read afterwards
		// as the fallback token.
		final String[] tmpToken = new String[1];
		final String fueStr = req.getParameter("fue");
		// Only the value 1 turns forceUrlEncode on; a blank, non-numeric or other value leaves it
		// false.
		if( !StringUtils.isBlank(fueStr)) {
			int onOrOf = NumberUtils.toInt(fueStr, 0);
			this.forceUrlEncode = 1 == onOrOf;
		}
		final Map<String, String> params = RequestParser.splitParameter(req,
				tmpToken);
		if (params != null) {
			// The x-token header takes precedence, and the parsed token is used only when the
			// header is null or blank.
			this.token = req.getHeader("x-token");
			if ((token == null || token.trim().length() == 0)
					&& tmpToken[0] != null && tmpToken[0].trim().length() > 0) {
				this.token = tmpToken[0];
			}
			String tmp = params.get("pfd");
			if (tmp != null && tmp.trim().length() > 0) {
				try {
					// A non-numeric pfd is rejected with code 3 rather than falling back to the
					// -999 default.
					this.fileId = Long.valueOf(tmp);
				} catch (NumberFormatException e) {
					throw new APIException(
							3,
							"FileId is invalid:" + tmp, e);
				}
			}
			tmp = params.get("st");
			if (tmp != null && tmp.trim().length() > 0) {
				// NumberUtils.toInt returns 0 for non-numeric text, so a bad st silently selects
				// size type 0.
				this.sizeType = NumberUtils.toInt(tmp, 0);
			}

			tmp = params.get("size");
			if (tmp != null && tmp.trim().length() > 0) {
				// An unparseable size is ignored without error and leaves size null, so the
				// request falls back to sizeType.
				initSize(tmp);
			}

			tmp = params.get("pv");
			if (tmp != null && tmp.trim().length() > 0) {
				this.preview = NumberUtils.toInt(tmp, 0);
			}

			if (fileId < 0) {
				throw new APIException(
						417,
						"Parameters is insufficient!");
			}

			// With size "320x240" this gives "SPF_320x240"; without a valid size and with st=2 it
			// gives "SPF_2".
			StringBuilder type = new StringBuilder("SPF_");
			type.append(size != null ? size : sizeType);
			this.graphicType = type.toString();
			Connection conn = null;
			try {
				conn = ConnectionUtil.getConnection();
			} catch (SQLException e1) {
				msg.delete(0, msg.length());
				msg.append("Open db connection error:").append(e1.getMessage());
				throw new APIException(999,
						msg.toString(), e1);
			}

			try {
				/* 取得使用者原始檔 */
				try {
					// A missing record is reported as code 219 and a database failure as code 999,
					// so callers can tell the two apart.
					this.userFile = UserFileTableDAO.GetUserFileByFileId(
							fileId, conn);
					if (this.userFile == null) {
						msg.delete(0, msg.length());
						msg.append("Get user file information fail: No record found, FileId:")
								.append(fileId);
						throw new APIException(
								219,
								msg.toString());
					}
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Get user file information error:").append(
							e.getMessage());
					msg.append(", FileId:").append(fileId);
					throw new APIException(999,
							msg.toString(), e);
				}

				/* 取得附屬圖 */
				try {
					// A null result is allowed and skips the rebuild, last-access and
					// If-Modified-Since steps below.
					this.photoFile = BaseCompanionFileModalDAO.getInstance()
							.getCompanionFileByIdType(conn,
									fileId, graphicType);
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Get subsidiary photo file information error:")
							.append(e.getMessage());
					msg.append(", FileId:").append(fileId);
					throw new APIException(999,
							msg.toString(), e);
				}

				/* 如果已有附屬圖 */
				if (photoFile != null) {
					msg.delete(0, msg.length());
					msg.append("(").append(fileId)
							.append(") Found subsidiary photo file (")
							.append(photoFile.getCompanionID()).append(")");
					log.info(uuid + msg.toString());
					String[] location = { photoFile.getLocation1(),
							photoFile.getLocation2() };
					// The companion is treated as stale when it was created before the user file's
					// last scan time.
					boolean isRenew = photoFile.getCreatedTime().compareTo(
							new Timestamp(this.userFile.getLastScanTime()
									.getTime())) < 0;
					// Both entries start true and are never changed here, so the recycle step
					// below depends only on getIsOrigFile.
					boolean[] isExisted = { true, true };

					msg.delete(0, msg.length());

					/* 先判斷來源檔案修改時間，再判斷附屬圖是否存在 */
					if (!isRenew) {
						try {
							// Storage is consulted only when the timestamps say the companion is
							// current; a false result from AmosUtils.fileExists triggers a
							// rebuild.
							isRenew = !AmosUtils.fileExists(amosToken,location);
						} catch (IOException e) {
							throw new APIException(
									999,
									e.getMessage());
						} catch (RestAPIException e) {
							throw new APIException(
									999,
									e.getMessage());
						}
						if (isRenew) {

							msg.append("(").append(fileId)
									.append(") Subsidiary photo files has been missing, re-creating subsidiary photo file!");
							log.info(uuid + msg.toString());
						}
					} else {
						msg.append("(").append(fileId)
								.append(") the file has been renew, re-creating subsidiary photo file!");
						log.info(uuid + msg.toString());
					}

					/* 需要重建圖檔 */
					if (isRenew) {
						try {
							try {
								// Auto-commit is switched off so that the recycle update and the
								// index delete are committed together or rolled back together.
								conn.setAutoCommit(false);
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Changing auto-commit mode error:")
										.append(e.getMessage());
								throw new APIException(
										999,
										msg.toString(), e);
							}
							/* 將不完整的附屬圖移到回收表 */
							if (!photoFile.getIsOrigFile()
									&& (isExisted[0] || isExisted[1])) {
								// A failure to record the old locations in the recycled table is
								// only logged and does not abort the rebuild.
								StorageLocationModal photoLocation = new StorageLocationModal(
										location, false);
								try {
									if (!UserFileTableDAO.UpdateRecyledLocation(
											photoLocation, conn)) {
										msg.delete(0, msg.length());
										msg.append(
												"Putting old subsidiary photo into recycled table fail!");
										log.error(uuid + msg.toString());
									}
								} catch (SQLException e) {
									msg.delete(0, msg.length());
									msg.append(
											"Putting old subsidiary photo into recycled table error:")
											.append(e.getMessage());
									log.error(uuid + msg.toString());
								}
							}

							/* 移除附屬圖索引 */
							try {
								// Deleting zero rows counts as a failure and throws, which sends
								// control to the rollback below.
								if (BaseCompanionFileModalDAO.getInstance()
										.deleteCompanionFileByIdType(
												conn,
												photoFile.getOrigFileId(),
												photoFile.getType()) <= 0) {
									msg.delete(0, msg.length());
									msg.append(
											"Remove old subsidiary photo of FileId(")
											.append(userFile.getFileid())
											.append(") fail");
									throw new APIException(
											999,
											msg.toString());
								}
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append(
										"Remove old subsidiary photo of FileId(")
										.append(this.userFile.getFileid())
										.append(") fail, error:")
										.append(e.getMessage());
								throw new APIException(
										999,
										msg.toString(), e);
							} // END 移除附屬圖索引

							try {
								conn.commit();
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Committing data change error:")
										.append(e.getMessage());
								throw new APIException(
										999,
										msg.toString(), e);
							}
						} catch (APIException e) {
							// Every failure inside the transaction has already been turned into an
							// APIException, so this single catch rolls back all of them before
							// rethrowing.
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
								// Auto-commit is restored on every path because the same
								// connection is used afterwards for the token lookup.
								conn.setAutoCommit(true);
							} catch (SQLException e) {
								msg.delete(0, msg.length());
								msg.append("Changing auto-commit mode error:")
										.append(e.getMessage());
								throw new APIException(
										999,
										msg.toString(), e);
							}
						}
						// Clearing photoFile makes getPhotoFile return null and skips the
						// access-time and caching steps, marking the companion for regeneration.
						photoFile = null;
					} // END 需要重建圖檔
				}

				/* 更新附屬圖最後存取時間 */
				if (photoFile != null) {
					msg.delete(0, msg.length());
					msg.append("Update companion file's last access time ");
					try {
						// State 2 is passed as given; a zero row count or an SQL error is only
						// logged, and the request still goes ahead.
						if (BaseCompanionFileModalDAO
								.getInstance()
								.updateCompanionFileLastAccessTimeStateByIdType(
										conn,
										2,
										fileId, graphicType) > 0) {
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
					// 檢查圖檔是否有更新
					String modified_Since = req.getHeader("If-Modified-Since");
					if (modified_Since != null
							&& modified_Since.trim().length() > 0) {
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
							msg.append("Conver If-Modified-Since (")
									.append(modified_Since).append(") to date error");
							msg.append(", Error Message:")
									.append(e.getMessage());
							msg.append(", Error Offset:")
									.append(e.getErrorOffset());
							throw new APIException(
									999,
									msg.toString());
						}
						// For example, a header one second after the last scan time is at or after
						// it, so a -304 APIException is thrown instead of serving the image.
						if (since != null
								&& since.compareTo(this.userFile.getLastScanTime()) >= 0) {
							throw new APIException(
									-304,
									"SC_NOT_MODIFIED");
						}
					}
				}// END 更新附屬圖最後存取時間

				/* 先檢查 Token 是否存在 */
				if (this.token == null || token.trim().length() == 0) {
					throw new APIException(
							2,
							"Token is empty!");
				}

				try {
					this.tokenUser = TokenTableDAO.getAccountByToken(token,
							conn);
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Fetching user information by token (");
					msg.append(token).append(") error:")
							.append(e.getMessage());
					throw new APIException(
							2,
							msg.toString());
				}
				/* 判斷 token 是否正確 */
				if (this.tokenUser == null) {
					// A token that matches no account gets the same code 2 as an empty token or a
					// lookup failure.
					msg.delete(0, msg.length());
					msg.append("Fetching user information by token (");
					msg.append(token).append(") fail: Record not found");
					throw new APIException(
							2,
							msg.toString());
				}

				/* 判斷是否有讀取權限 */
				if (this.userFile.getAccount() != this.tokenUser.getAccount()) {
					// Read access is checked only when the token's account is not the file owner
					// and the owner is not a content provider; the ACL call's return value is not
					// used here.
					if (!GroupAwareEntryManager.getInstance().isContentProvider(
							this.userFile.getAccount())) {
						WebGroupAwareEntryManager.getInstance()
								.getGroupFileReadACL(
										this.tokenUser.getAccount(),
										this.userFile.getFileid());
					}
				}// End 判斷是否有讀取權限
			} finally {
				try {
					// Runs after every path out of the try, whether it succeeded or failed, so the
					// connection opened above is always closed.
					DBUtils.close(conn);
				} catch (SQLException e) {
					msg.delete(0, msg.length());
					msg.append("Closing db connection error:").append(
							e.getMessage());
					throw new APIException(
							999,
							msg.toString(), e);
				}
			}

		} else {
			// A null parameter map is reported as code 999, not 417 as used for a missing file id.
			throw new APIException(
					999,
					"Parameters is insufficient!");
		}
	}

	public String getToken() {
		return token;
	}


	/**
	 * For "320x240", index is 3, width 320 and high 240, so photosize becomes {320, 240}; "x240"
	 * fails the index > 0 test and "320x" yields high -1, so both leave size unset.
	 */
	private void initSize(String sizestr) {
		int index = 0;
		if (sizestr != null && sizestr.length() > 0
				&& (index = sizestr.indexOf(Deli)) > 0) {
			try {
				int width = NumberUtils.toInt(sizestr.substring(0, index), -1);
				int high = NumberUtils.toInt(sizestr.substring(index + 1), -1);
				if (width > 0 && high > 0) {
					photosize = new int[] { width, high };
					size = sizestr;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public long getFileId() {
		return fileId;
	}

	public int getSizeType() {
		return sizeType;
	}

	/**
	 * Returns the same suffix that was appended to graphicType, for example "320x240" or "2".
	 */
	public String getPhotoSizeType() {
		return (getSize() != null) ? getSize() : String.valueOf(getSizeType());
	}

	public int getPreview() {
		return preview;
	}

	public UserFileTable getUserFile() {
		return userFile;
	}

	public CompanionFileModal getPhotoFile() {
		return photoFile;
	}

	public AccountInfo getTokenUser() {
		return tokenUser;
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

	public String getGraphicType() {
		return graphicType;
	}

	public void setPhotoFile(CompanionFileModal photoFile) {
		this.photoFile = photoFile;
	}

	public String getPhotoFileName() {
		return photoFileName;
	}

	public void setPhotoFileName(String photoFileName) {
		this.photoFileName = photoFileName;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toDebugString() {
		return toString(true);
	}

	public AmberOSToken getAmosToken() {
		return amosToken;
	}

	public int[] getPhotosize() {
		return photosize;
	}

	public String getSize() {
		return size;
	}

	public boolean isForceUrlEncode() {
		return this.forceUrlEncode;
	}

	/**
	 * Dereferences tokenUser and userFile without null checks, which holds for any fully
	 * constructed instance; isDebug switches only the user-file part to its debug form.
	 */
	public String toString(boolean isDebug) {
		StringBuilder tos = new StringBuilder();
		tos.append("Token:").append(token);
		tos.append("(Account:").append(this.tokenUser.getAccount()).append(")");
		tos.append(", FileId:").append(this.fileId);
		tos.append(", GraphicType:").append(graphicType);
		tos.append(", Preview:").append(preview);
		tos.append(", UserFile:").append(
				isDebug ? this.userFile.toDebugString() : this.userFile
						.toString());
		if (photoFile != null)
			tos.append(", SubsidiaryPhotoFile:").append(photoFile.toString());
		if (photoFileName != null)
			tos.append(", SubsidiaryPhotoFileName:").append(photoFileName);
		tos.append(", UserAgent:").append(userAgent);
		return tos.toString();
	}

}
