/*
 * Parses the raw query string of a resume upload into the token (tk), transaction id (tx) and
 * group-aware flag (igw); getters expose the results and toString feeds the log.
 */
package net.obmevia.api.filerelay.binaryio;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

public class ResumeBinaryUploadRequest {
	private String _token = null;
	private String _transId = null;
	public static final String PARAM_IS_GROUPAWARE = "igw";
	private boolean isGroupAware = false;
	
	public ResumeBinaryUploadRequest(HttpServletRequest req) {
		String queryString = req.getQueryString();
		if ((queryString != null) && (queryString.trim().length() > 0)) {
			String[] query = queryString.split("&");
			for (String qr : query) {
				String[] v = qr.split("=");
				// Names match case-insensitively, and values are trimmed but not URL-decoded; a
				// pair is used only when it splits into exactly two parts, so "tx=" and "a=b=c"
				// are skipped, and a later duplicate overwrites an earlier one.
				if (v.length == 2) {
					if (v[0].equalsIgnoreCase("tk"))
						_token = v[1].trim();
					else if (v[0].equalsIgnoreCase("tx")) {
						_transId = v[1].trim();
					}else if(v[0].equalsIgnoreCase(PARAM_IS_GROUPAWARE)) {
						// Only igw=1 sets the flag; any other value or a non-numeric one gives
						// false.
						isGroupAware= 1 == NumberUtils.toInt(v[1].trim(), 0);
					}
				}
			}
		}
	}

	public String getToken() {
		return this._token;
	}

	public String getTransactionId() {
		return this._transId;
	}
	public boolean isGroupAware() {
		return isGroupAware;
	}
	public String toString() {
		StringBuilder msg = new StringBuilder();
		msg.append("Token=").append(this._token);
		msg.append(", TransactionId=").append(this._transId);
		return msg.toString();
	}
}
