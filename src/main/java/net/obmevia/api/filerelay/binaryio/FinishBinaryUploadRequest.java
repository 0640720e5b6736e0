/*
 * Reads the finish-upload parameters from the servlet request once, in the constructor, and
 * exposes them through getters. Text parameters are trimmed, and blank or missing ones leave their
 * field null.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

public class FinishBinaryUploadRequest {
	public static final String PARAM_IS_GROUPAWARE = "igw";
	public static final String PARAM_ENSUREFILEUPLOAD = "efu";
	private String _token = null;
	private String _transId = null;
	private String _orgChecksum = null;
	private boolean isGroupAware = false;
	private boolean ensureUploadFile = false;

	public FinishBinaryUploadRequest(HttpServletRequest req) {
		String tmp = null;
		tmp = req.getParameter("tk");
		if (tmp != null && tmp.trim().length() > 0) {
			_token = tmp.trim();
		}

		tmp = req.getParameter("tx");
		if (tmp != null && tmp.trim().length() > 0) {
			_transId = tmp.trim();
		}

		tmp = req.getParameter("lsg");
		if (tmp != null && tmp.trim().length() > 0) {
			_orgChecksum = tmp.trim();
		}
		// Parsed with false as the default when efu is missing.
		ensureUploadFile = StringUtils.toBoolean(req.getParameter(PARAM_ENSUREFILEUPLOAD), false);

		String isGroupAwareStr = req.getParameter(PARAM_IS_GROUPAWARE);
		// Group awareness is true only when igw parses to exactly 1. Values such as "true", "2" or
		// other non-numeric text leave it false, and a blank value skips parsing.
		if (!org.apache.commons.lang.StringUtils.isBlank(isGroupAwareStr)) {
			isGroupAware = 1 == NumberUtils.toInt(isGroupAwareStr, 0);
		}
	}

	public boolean getEnsureUploadFile() {
		return ensureUploadFile;
	}

	public boolean isGroupAware() {
		return isGroupAware;
	}

	public String getToken() {
		return _token;
	}

	public String getTransactionId() {
		return _transId;
	}

	public String getOriginalChecksum() {
		return _orgChecksum;
	}

	public String toString() {
		StringBuilder msg = new StringBuilder();

		// The two flags are not included in this text.
		msg.append("Token=").append(_token).append(", TransactionId=").append(_transId).append(", Original Checksum=[").append(_orgChecksum).append("]");

		return msg.toString();
	}
}
