/*
 * Pulls an access token and a parameter set out of relay request paths shaped like
 * /webrelay/api/token/encoded.ext. FetchAPIName and FetchToken find the API segment and the token
 * that follows it. splitParameter then strips the file suffix from the remaining segment and
 * Base64-decodes it. Unless told otherwise, it also decrypts the result with one AES cipher shared
 * by all calls, and finally reads comma-separated key=value pairs. Each parser has a raw-URI form
 * and a servlet-request form, and the request form also merges query-string pairs. The token
 * reaches the caller through the first slot of a passed-in array, while the returned map holds the
 * pairs.
 */
package net.obmevia.api.filerelay;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class RequestParser {

	/**
	 * Value holder for one token lookup: the token, the text after the token's slash, and the
	 * parsed path info, which only the request-based FetchToken sets.
	 */
	public static class FetchTokenResponse {
		private String token = null;
		private String surplusString = null;
		private String pathInfo = null;

		public FetchTokenResponse(String token, String surplusString) {
			this(token, surplusString, null);
		}

		public FetchTokenResponse(String token, String surplusString, String pathInfo) {
			this.token = token;
			this.surplusString = surplusString;
			this.pathInfo = pathInfo;
		}

		public String getToken() {
			return token;
		}

		public String getSurplusString() {
			return surplusString;
		}

		public String getPathInfo() {
			return pathInfo;
		}

	}

	private static final String ROOTNAME = "/webrelay/";
	/**
	 * Built once at class load. A CryptoException there is rethrown unchecked, so the class fails
	 * to initialise and no parser method can run.
	 */
	private static final AESCipher cipher;
	static {
		try {
			cipher = AESCipher.getInstance("AES_KEY_16_BYTES".getBytes());
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns ROOTNAME plus the next path segment with its trailing slash, e.g.
	 * /x/webrelay/get/T/f.jpg gives /webrelay/get/. With no slash after ROOTNAME the rest of the
	 * URI is taken whole, and without ROOTNAME the whole URI is appended.
	 */
	public static String FetchAPIName(String URI) {
		String tmp = URI;

		int pos = tmp.indexOf(ROOTNAME);

		if (pos >= 0) {
			tmp = tmp.substring(pos + ROOTNAME.length());
			pos = tmp.indexOf("/");
			if ((pos >= 0) && (pos < tmp.length())) {
				tmp = tmp.substring(0, pos + 1);
			}
		}

		StringBuilder api = new StringBuilder(ROOTNAME);
		api.append(tmp);

		return api.toString();
	}

	/**
	 * Cuts the segment after the API name as the token, e.g. /webrelay/get/T/f.jpg gives token T
	 * and surplus f.jpg. If the API name is not found in the URI, the whole URI comes back as the
	 * token with a null surplus.
	 */
	public static FetchTokenResponse FetchToken(String URI) throws APIException {

		String token = URI;
		String surplusString = null;
		String apiName = FetchAPIName(URI);

		int pos = token.indexOf(apiName);
		if (pos >= 0) {
			token = token.substring(pos + apiName.length());
			pos = token.indexOf("/");
			// The token must be followed by a slash, so /webrelay/get/T alone fails with code 2.
			if (pos < 0) {
				throw new APIException(2, "Fetch token error");
			}
			surplusString = token.substring(pos + 1);
			token = token.substring(0, pos);
		}

		return new FetchTokenResponse(token, surplusString);
	}

	public static FetchTokenResponse FetchToken(HttpServletRequest req) throws APIException {
		String pathInfo = req.getPathInfo();
		String apiPath = req.getContextPath() + req.getServletPath();

		String token = null;
		String surplusString = null;

		// When a context or servlet path exists, path info is recomputed from the raw request URI,
		// so it stays undecoded, unlike getPathInfo.
		if (apiPath.trim().length() > 0) {
			pathInfo = req.getRequestURI().substring(apiPath.length());
		}
		if (pathInfo != null) {
			String surplus = pathInfo;
			if (surplus.startsWith("/")) {
				surplus = pathInfo.substring(1);
			}
			// A path of just a slash is rejected with code 2, while a null path yields a response
			// whose fields are all null.
			if (surplus.length() <= 0) { throw new APIException(2, "Fetch token error"); }
			int pos = surplus.indexOf("/");
			// A pos of 0 means a doubled leading slash; then the whole remainder, slash included,
			// becomes the token with no surplus.
			if (pos > 0) {
				token = surplus.substring(0, pos);
				surplusString = surplus.substring(pos + 1);
			} else {
				token = surplus;
			}
		}

		return new FetchTokenResponse(token, surplusString, pathInfo);
	}

	public static Map<String, String> splitParameter(String URI, String[] token) throws APIException {
		Map<String, String> params = null;
		String fileName = URI;
		String[] pa = null;
		int pos = -1;

		// The token reaches the caller only when it passes a non-null array, because an array made
		// here is dropped on return.
		FetchTokenResponse ftr = FetchToken(URI);
		if (ftr != null) {
			if (token == null)
				token = new String[1];
			token[0] = ftr.getToken();
			fileName = ftr.getSurplusString();
		}

		// The text is cut at the last .jpg, else .txt, else .xml, wherever that sits, so anything
		// after the suffix is dropped too. With no suffix the whole surplus is decoded.
		pos = fileName.toLowerCase().lastIndexOf(".jpg");
		if (pos < 0) {
			pos = fileName.toLowerCase().lastIndexOf(".txt");
			if (pos < 0) {
				pos = fileName.toLowerCase().lastIndexOf(".xml");
			}
		}
		if (pos >= 0) {
			fileName = fileName.substring(0, pos);
		}

		try {
			// Decrypted bytes become text in the platform default charset, and failures carry code
			// 999 and the full URI.
			fileName = new String(cipher.decrypt(Base64.decode(fileName)));
		} catch (CryptoException e) {
			StringBuilder msg = new StringBuilder("Decode Error:");
			msg.append(e.getMessage()).append(", URI:").append(URI);
			throw new APIException(999, msg.toString());
		}

		if (fileName.length() > 0) {
			params = new HashMap<String, String>();

			pos = fileName.indexOf(",");
			if (pos >= 0) {
				pa = fileName.split(",");
			} else {
				pa = new String[1];
				pa[0] = fileName;
			}

			for (int i = 0; i < pa.length; i++) {
				if (pa[i].indexOf("=") >= 0) {
					// The -1 limit keeps empty values, so a= maps a to an empty string, while
					// a=b=c keeps only b. Keys are trimmed and values are not, entries without =
					// are skipped, and an empty decoded text returns null.
					String[] valuePair = pa[i].split("=", -1);
					params.put(valuePair[0].trim(), valuePair[1]);
				}
			}
		}

		return params;
	}

	public static Map<String, String> splitParameter(HttpServletRequest req, String[] token) throws APIException {
		Map<String, String> params = null;
		String qryStr = req.getQueryString();
		String pathInfo = req.getPathInfo();

		// Query pairs go in first, trimmed. A pair must split into exactly two parts, so both a=
		// and a=b=c are ignored.
		if (qryStr != null && qryStr.trim().length() > 0) {
			StringTokenizer qry = new StringTokenizer(qryStr, "&");

			if (qry.hasMoreTokens()) {
				params = new HashMap<String, String>();

				do {
					String[] pm = qry.nextToken().split("=");
					if (pm.length == 2) {
						params.put(pm[0].trim(), pm[1].trim());
					}

				} while (qry.hasMoreTokens());
			}
		}

		String fileName = null;
		FetchTokenResponse ftr = FetchToken(req);
		if (ftr != null) {
			if (token == null) {
				token = new String[1];
			}
			token[0] = ftr.getToken();
			fileName = ftr.getSurplusString();
			pathInfo = ftr.getPathInfo();
		}

		if (fileName != null && fileName.trim().length() > 0) {
			fileName = fileName.trim();
			if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".xml")) {
				fileName = fileName.substring(0, fileName.length() - 4); // 只認jpg,txt和xml結尾
			}
			try {
				// With ecd=1 the text is only Base64-decoded, not decrypted.
				if ("1".equals(req.getParameter("ecd"))) {
					fileName = new String(Base64.decode(fileName));
				} else {
					fileName = new String(cipher.decrypt(Base64.decode(fileName)));
				}
			} catch (CryptoException e) {
				StringBuilder msg = new StringBuilder("Decode Error:");
				msg.append(e.getMessage()).append(", URI:").append(pathInfo);
				throw new APIException(3, msg.toString());
			} catch (Exception e) {
				StringBuilder msg = new StringBuilder("Decode Error:");
				msg.append(e.getMessage()).append(", URI:").append(pathInfo);
				throw new APIException(3, msg.toString());
			}

			// Path pairs merge into the same map after the query pairs, so a key present in both
			// keeps the decoded value. The map stays null when neither source supplied any pair
			// text.
			StringTokenizer pm = new StringTokenizer(fileName, ",");
			if (pm.hasMoreTokens()) {
				if (params == null) {
					params = new HashMap<String, String>();
				}

				do {
					String[] valuePair = pm.nextToken().split("=");
					if (valuePair.length == 2) {
						params.put(valuePair[0].trim(), valuePair[1].trim());
					}
				} while (pm.hasMoreTokens());
			}
		}

		return params;
	}

}
