/*
 * Parses and authorizes a companion request entirely in its constructor, so any instance that
 * exists has passed every check. It reads the token and the fi, k and pv parameters, then loads
 * the source file and any companion for that kind. It discards a companion older than its source
 * and answers If-Modified-Since with code -304. Finally it requires an account that owns the file
 * or has it shared. Each failure is an APIException whose code GetFullTextCompanion maps to an
 * HTTP status. The caller sets the uuid and remote address afterwards.
 */
package net.obmevia.api.companion;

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
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.math.NumberUtils;

public class GetFullTextCompanionRequest {
	/**
	 * The negative default means a missing "fi" parameter ends in code 417.
	 */
	private long _fileId = -999;
	/**
	 * Kind 0 selects the plain-text companion.
	 */
	private int _kind = 0;
	private int _preview = 0;
	private String _uuid = null;
	private String _remoteAddr = null;
	private String token = null;
	private UserFileTable _userFile = null;
	private UserFileTable _companionFile = null;
	private AccountInfo _accountInfo = null;
	private String _userAgent = null;

	public GetFullTextCompanionRequest(HttpServletRequest req)
			throws APIException {
		String tmp = null;

		_userAgent = req.getHeader("User-Agent");
		String[] tmpToken = new String[1];
		// A null parameter map means the request cannot be parsed, and the constructor throws code
		// 999.
		Map<String, String> params = RequestParser.splitParameter(req, tmpToken);

		if (params != null) {
			// The x-token header wins. The token extracted by splitParameter is used only when the
			// header is blank.
			token = req.getHeader("x-token");

			if ((token == null || token.trim().length() == 0)
					&& (tmpToken[0] != null && tmpToken[0].trim().length() > 0)) {
				token = tmpToken[0];
			}

			// FileId
			tmp = params.get("fi");

			if (tmp != null && tmp.trim().length() > 0) {
				try {
					// "abc" throws code 3. "-5" parses but is rejected as insufficient by the
					// check below.
					_fileId = Long.valueOf(tmp);
				} catch (NumberFormatException e) {
					throw new APIException(3,
							"FileId is invalid:" + e.getMessage());
				}
			}

			// Type
			tmp = params.get("k");

			if (tmp != null && tmp.trim().length() > 0) {
				// A non-numeric kind silently becomes 0, so it is treated as text.
				_kind = NumberUtils.toInt(tmp, 0);
			}

			// 縮圖
			tmp = params.get("pv");

			if (tmp != null && tmp.trim().length() > 0) {
				_preview = NumberUtils.toInt(tmp, 0);
			}

			if (_fileId < 0) {
				throw new APIException(417,
						"Parameters is insufficient!");
			}

			if (req.getAttribute("webrelay.AccountInfo") != null) {
				_accountInfo = (AccountInfo) req
						.getAttribute("webrelay.AccountInfo");
			}

			try {
				// The first row is the source file; a second row, if present, is its existing
				// companion for this kind.
				List<UserFileTable> userFileList = UserFileTableDAO
						.getCompanionFileByIdAndKind(_fileId, _kind);

				if (userFileList == null || userFileList.size() == 0) {
					StringBuilder msg = new StringBuilder();
					msg.append(
							"Get user file information fail: No record found, FileId:")
							.append(_fileId);
					throw new APIException(219,
							msg.toString());
				}

				_userFile = userFileList.get(0);

				if (userFileList.size() > 1) {
					_companionFile = userFileList.get(1);
				}
			} catch (SQLException e) {
				StringBuilder msg = new StringBuilder();
				msg.append("Get user file information error:").append(
						e.getMessage());
				msg.append(", FileId:").append(_fileId);
				throw new APIException(999,
						msg.toString());
			}

			// The companion is stale when its time is older than the source's. Its record is
			// deleted by the source file id and the field is cleared, so the servlet regenerates
			// it. A failed delete throws code 999.
			if (_companionFile != null
					&& _companionFile.getTime().compareTo(_userFile.getTime()) < 0) {
				try {
					if (!UserFileTableDAO.deleteCompanionFileById(_userFile
							.getFileid())) {
						StringBuilder msg = new StringBuilder();
						msg.append("Remove old companion file of FileId(");
						msg.append(_userFile.getFileid()).append(") fail");
						throw new APIException(999,
								msg.toString());
					}
				} catch (SQLException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Remove old companion file of FileId(")
							.append(_userFile.getFileid());
					msg.append(") fail, error:").append(e.getMessage());
					throw new APIException(999,
							msg.toString());
				}

				_companionFile = null;
			}

			// If-Modified-Since is consulted only when a current companion exists. It is compared
			// with the source file's time, and a date at or after that time yields code -304. An
			// unparseable header throws code 999 instead of being ignored.
			if (_companionFile != null) {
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
						StringBuilder msg = new StringBuilder();
						msg.append("Convert If-Modified-Since (")
								.append(modified_Since)
								.append(") to date error");
						msg.append(", Error Message:").append(e.getMessage());
						msg.append(", Error Offset:").append(
								e.getErrorOffset());
						throw new APIException(999,
								msg.toString());
					}

					if (since != null
							&& since.compareTo(_userFile.getTime()) >= 0) {
						throw new APIException(
								-304, "SC_NOT_MODIFIED");
					}
				}
			}

			// The servlet turns code 2 into 403.
			if (_accountInfo == null) {
				throw new APIException(2,
						"Fetching user information fail: Record not found");
			}

			// Non-owners pass only if checkFileSharable accepts their account and user id for this
			// file. Otherwise code 219 is thrown, which the servlet reports as 404.
			if (_userFile.getAccount() != _accountInfo.getAccount()) {
				try {
					if (!UserFileTableDAO.checkFileSharable(
							_accountInfo.getAccount(),
							_accountInfo.getUserid(), _userFile.getFileid())) {
						String msg = "The downloader is not the owner, and file is not sharing. Access deny!";
						throw new APIException(219,
								msg);
					}
				} catch (SQLException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Check file shared error:").append(
							e.getMessage());
					throw new APIException(999,
							msg.toString());
				}
			}
		} else {
			throw new APIException(999,
					"Parameters is insufficient!");
		}
	}

	public long getFileId() {
		return _fileId;
	}

	public int getKind() {
		return _kind;
	}

	public int getPreview() {
		return _preview;
	}

	public UserFileTable getUserFile() {
		return _userFile;
	}

	public UserFileTable getCompanionFile() {
		return _companionFile;
	}

	public AccountInfo getAccountInfo() {
		return _accountInfo;
	}

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String _uuid) {
		this._uuid = _uuid;
	}

	public String getRemoteAddr() {
		return _remoteAddr;
	}

	public void setRemoteAddr(String addr) {
		this._remoteAddr = addr;
	}

	public String getUserAgent() {
		return _userAgent;
	}

	@Override
	public String toString() {
		return toDebugString(false);
	}

	public String toDebugString() {
		return toDebugString(true);
	}

	/**
	 * Only the user file differs between the two forms; the companion and account always use
	 * toString.
	 */
	private String toDebugString(boolean isDebug) {
		StringBuilder msg = new StringBuilder();

		msg.append("FileId=").append(_fileId);
		msg.append(", Kind=").append(_kind);
		msg.append(", Preview=").append(_preview);

		if (_userFile != null) {
			msg.append(", UserFile=");
			if (isDebug) {
				msg.append(_userFile.toDebugString());
			} else {
				msg.append(_userFile.toString());
			}
		}

		if (_companionFile != null) {
			msg.append(", Companionfile=").append(_companionFile.toString());
		}

		if (_accountInfo != null) {
			msg.append(", AccountInfo=").append(_accountInfo.toString());
		}

		msg.append(", UserAgent=").append(_userAgent);
		return msg.toString();
	}
}
