/*
 * Servlet filter that writes one access log line per request. Before the chain runs it tags the
 * request with a log UUID and a client id found in headers, cookies or the query string.
 * Downstream code reports the outcome through request attributes: account info, an exception
 * stored by logWebRelayException, or a message. The filter reads these attributes after the chain
 * returns. The getValue helpers resolve a key from the X-Omni-Parameter header first, then
 * cookies, then, in the four-argument form only, the query string.
 */
package net.obmevia.api;

import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.api.filerelay.utils.WRLogKeySupplier;
import net.obmevia.dao.omnistore.modal.AccountInfo;

import org.apache.log4j.Logger;

public class AccessLogFilter implements Filter {
	/**
	 * Attribute keys that downstream code sets for this filter to read after the chain: an
	 * AccountInfo object, and a free-text message used only when no exception was recorded.
	 */
	public static final String WEBRELAY_ACCOUNT_INFO = "webrelay.AccountInfo";
	public static final String WEBRELAY_MESSAGE = "webrelay.message";
	private static Logger log = Logger.getLogger(AccessLogFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Writes one pipe-separated access log line per request:
	 * uuid | userId | api | error code | message | client IP | server IP | client info fields
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest hsq = (HttpServletRequest) request;
		String apiName = RequestParser.FetchAPIName(hsq.getRequestURI());
		String uuid = APIUtils.getLogUUID(request);
		// Set before chain.doFilter, so the key is in place for everything the chain runs.
		WRLogKeySupplier.getInstance().setLogKey(uuid);
		request.setAttribute("webrelay.UUID", uuid);

		Map<String, Cookie> cookies = HttpUtil.toCookieMap(hsq.getHeader("Cookie"));
		Map<String, List<String>> params = HttpUtil.parseQueryString(hsq.getHeader("X-Omni-Parameter"));
		Map<String, List<String>> queryList = HttpUtil.parseQueryString(hsq.getQueryString());

		// X-Forwarded-For is looked up only in the parameter header and cookies, because queryList
		// is null here; getValue returns an empty string rather than null when nothing is found,
		// so the blank check is what falls back to the socket address.
		String remoteIP = getValue("X-Forwarded-For", cookies, params, null);
		if (remoteIP == null || remoteIP.trim().length() == 0) {
			remoteIP = hsq.getRemoteAddr();
		}
		// Falls back to the key dis when sid is absent or blank; the result is stored as an
		// attribute so getClientInfoString can reuse it.
		String SID = getValue("sid", cookies, params, queryList);
		if (SID == null || SID.trim().length() == 0) {
			SID = getValue("dis", cookies, params, queryList);
		}
		request.setAttribute("webrelay.SID", SID);
		// An exception from the chain is kept and appended to the log line, and rethrown once the
		// line is written, so the line is written for failed requests too.
		Exception chainEx = null;
		try {
			chain.doFilter(request, response);
		} catch (Exception e) {
			chainEx = e;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(uuid).append('|');
		AccountInfo aInfo = (AccountInfo) request.getAttribute(WEBRELAY_ACCOUNT_INFO);
		String userId = "";
		if (aInfo != null) {
			userId = aInfo.getUserid();
		} else {
			// Without account info, a fixed user id is logged for one specific SID value; in every
			// other case userId stays empty.
			if (SID != null && SID.equals("10005")) {
				userId = "ASUS_LIVE_UPDATE";
			}
		}
		sb.append(userId).append('|');
		sb.append(apiName).append('|');
		// A recorded exception fills the code and message fields; otherwise the code is 0 and the
		// message field holds webrelay.message or stays empty, so the field count is the same
		// either way.
		APIException e = (APIException) request.getAttribute("key.apiexception");
		if (e != null) {
			sb.append(e.getErrorCode()).append('|');
			sb.append(e.getMessage()).append('|');
		} else {
			sb.append("0|");
			if (request.getAttribute(WEBRELAY_MESSAGE) != null) {
				sb.append(request.getAttribute(WEBRELAY_MESSAGE).toString());
			}
			sb.append("|");
		}

		sb.append(remoteIP).append('|');
		// No pipe is added between the server IP and the client info, because getClientInfoString
		// begins each of its fields with a pipe.
		sb.append(hsq.getLocalAddr()).append(getClientInfoString(cookies, params, queryList, request));
		if (chainEx != null) {
			sb.append(" [[[chain.doFilter() error:");
			sb.append(chainEx.getMessage());
			sb.append("]]]");
		}
		log.info(sb.toString());
		// Each exception is rethrown with its own type after the line is logged; Errors are not
		// caught above, so they pass through without a log line.
		if (chainEx instanceof IOException)
			throw (IOException) chainEx;
		if (chainEx instanceof ServletException)
			throw (ServletException) chainEx;
		if (chainEx instanceof RuntimeException)
			throw (RuntimeException) chainEx;
	}

	/**
	 * Stores the exception under the attribute that doFilter reads after the chain; a later call
	 * on the same request replaces the earlier one.
	 */
	public static void logWebRelayException(HttpServletRequest hsq, Exception e) {
		hsq.setAttribute("key.apiexception", e);
	}

	/**
	 * Builds eleven fields, each preceded by a pipe, using getValue's lookup order; the SID saved
	 * by doFilter is reused and is only looked up again when that attribute is missing.
	 */
	protected String getClientInfoString(Map<String, Cookie> cookies, Map<String, List<String>> params,
			Map<String, List<String>> queryList, ServletRequest req) {
		StringBuilder sb = new StringBuilder();
		String sid = (String) req.getAttribute("webrelay.SID");
		if (sid == null) {
			sid = getValue("sid", cookies, params, queryList);
		}
		if (sid == null) {
			sid = getValue("dis", cookies, params, queryList);
		}
		sb.append('|').append(getValue("c", cookies, params, queryList));
		sb.append('|').append(getValue("v", cookies, params, queryList));
		sb.append('|').append(getValue("x-v", cookies, params, queryList));
		sb.append('|').append(sid);
		sb.append('|').append(getValue("EEE_MANU", cookies, params, queryList));
		sb.append('|').append(getValue("EEE_PROD", cookies, params, queryList));
		sb.append('|').append(getValue("OS_VER", cookies, params, queryList));
		sb.append('|').append(getValue("x-skunum", cookies, params, queryList));
		sb.append('|').append(getValue("l", cookies, params, queryList));
		sb.append('|').append(getValue("d", cookies, params, queryList));
		sb.append('|').append(getValue("t", cookies, params, queryList));
		return sb.toString();
	}

	/**
	 * Returns an empty string instead of null when the cookie or its value is missing, so callers
	 * can append the result directly.
	 */
	public static String getCookieValue(String key, Map<String, Cookie> cookies) {
		Cookie cookie = cookies.get(key);
		if (cookie != null && cookie.getValue() != null) {
			return cookie.getValue();
		}
		return "";
	}

	/**
	 * When a parameter repeats, only its first value is returned.
	 */
	public static String getQueryStringValue(String key, Map<String, List<String>> params) {
		List<String> param = params.get(key);
		if (param != null && !param.isEmpty()) {
			return param.get(0);
		}
		return "";
	}

	/**
	 * Header parameters win over cookies for the same key: c=1 in X-Omni-Parameter and a cookie
	 * c=2 give 1.
	 */
	public static String getValue(String key, Map<String, Cookie> cookies, Map<String, List<String>> params) {
		List<String> param = params.get(key);
		if (param != null && !param.isEmpty()) {
			return param.get(0);
		} else {
			Cookie cookie = cookies.get(key);
			if (cookie != null && cookie.getValue() != null) {
				return cookie.getValue();
			}
		}
		return "";
	}

	public static String getValue(String key, Map<String, Cookie> cookies, Map<String, List<String>> params, Map<String, List<String>> queryList) {
		List<String> param = params.get(key);
		if (param != null && !param.isEmpty()) {
			return param.get(0);
		} else {
			Cookie cookie = cookies.get(key);
			if (cookie != null && cookie.getValue() != null) {
				return cookie.getValue();
			}
		}

		// The query string is the last source, and unlike the other two, a blank value found there
		// is skipped, giving an empty string.
		if (queryList != null && queryList.get(key) != null && !queryList.get(key).isEmpty()) {
			String value = queryList.get(key).iterator().next();
			if (value != null && value.trim().length() > 0)
				return value;
		}

		return "";
	}

}
