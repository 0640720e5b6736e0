/*
 * A servlet filter that authenticates each request by a token before passing it on. The token is
 * read from the "x-token" header, then from a "tk" or "t" query parameter, then from the request
 * body through RequestParser. It is checked with the service gateway unless it is already cached.
 * Account and quota rows are then loaded from TokenTableDAO and stored as request attributes for
 * downstream code. Failures answer 403 and store the APIException under "key.apiexception". The
 * token is kept in a thread-local only while the rest of the chain runs, and getUserToken reads
 * it.
 */
package net.obmevia.api;

import com.zallenor.api.servicegateway.ServiceGatewayAPI;
import com.zallenor.api.servicegateway.ValidateTokenRequest;
import com.zallenor.api.servicegateway.ValidateTokenResponse;
import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.filerelay.RequestParser;
import net.obmevia.dao.omnistore.TokenTableDAO;

import org.apache.log4j.Logger;

public class ValidateTokenFilter implements Filter {
	/**
	 * Request attribute names under which downstream code finds the account info and the combined
	 * account-and-quota object.
	 */
	public static final String WEBRELAY_ACCOUNT_INFO="webrelay.AccountInfo";
	public static final String ACCOUNT_AND_SERVICE_QUOTA_MODAL="webrelay.AccountAndServiceQuotaModal";

	/**
	 * Holds the token accepted for the request on the current thread, until the request leaves the
	 * filter. getUserToken reads it.
	 */
	private static ThreadLocal<String> threadLocalUserToken = new ThreadLocal<String>();

	private static Logger log = Logger.getLogger(ValidateTokenFilter.class);

	/**
	 * Keyed by token and built with the configured token expiry in milliseconds, so a repeat token
	 * skips the gateway call.
	 */
	private static Cacheable<String, ValidateTokenResponse> cache = new Cacheable<String, ValidateTokenResponse>(
		FileRelayAPIConfig.TOKEN_CACHE_EXPIRED_TIME);

	public static final String TOKEN_HEADER = "x-token";

	public void init(FilterConfig filterConfig) throws ServletException {
		log.debug("SGW_HOST=" + FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE
			+ ", token cache expired time = "
			+ FileRelayAPIConfig.TOKEN_CACHE_EXPIRED_TIME + " ms");
	}

	public void destroy() {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rsp = (HttpServletResponse) response;
		String uuid = "";
		if (request.getAttribute("webrelay.UUID") != null)
			uuid = (String) request.getAttribute("webrelay.UUID") + ", ";

		// A request whose SID attribute is "10005" skips every token check.
		String SID = (String) request.getAttribute("webrelay.SID");
		if ("10005".equals(SID)) {
			log.info(uuid + "SID=" + SID + ", pass it!");
			chain.doFilter(request, response);
			return;
		}

		String token = req.getHeader(TOKEN_HEADER);

		// fall back to the "tk" / "t" query parameter, then to the request body
		if (token == null || token.trim().length() == 0) {
			String queryString = req.getQueryString();
			if (queryString != null && queryString.trim().length() > 0) {
				// The first parameter starting with "tk=" or "t=" wins: "tk=abc" gives "abc".
				// "tk=a=b" splits into three parts, so the token stays unset, the loop still
				// stops, and the body is tried next. The value is not URL-decoded.
				String[] query = queryString.split("&");
				for (String qr : query) {
					if (qr.startsWith("tk=") || qr.startsWith("t=")) {
						String[] v = qr.split("=");
						if (v.length == 2)
							token = v[1].trim();
						break;
					}
				}
			}

			if (token == null || token.trim().length() == 0) {
				try {
					// The last source. A null result or an APIException from parsing ends the
					// request here with 403.
					RequestParser.FetchTokenResponse ftr = RequestParser.FetchToken(req);
					if (ftr == null) {
						String errMsg = "Fetch token fail";
						log.warn(uuid + errMsg);

						request.setAttribute(
							"key.apiexception",
							new APIException(
								2, errMsg));

						rsp.sendError(HttpServletResponse.SC_FORBIDDEN,
							errMsg);
						return;
					}

					token = ftr.getToken();
				} catch (APIException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Parsing parameters fail, Error:").append(
						e.getMessage());
					log.warn(uuid + msg.toString());
					request.setAttribute(
						"key.apiexception", e);

					rsp.sendError(HttpServletResponse.SC_FORBIDDEN,
						msg.toString());
					return;
				}
			}
		}

		try {
			log.debug(uuid + "--> ck getRequestURI= " + req.getRequestURL());
			if (token != null && token.length() > 0) {
				ValidateTokenResponse tokenRsp;
				// On a cache miss, the gateway result is cached and "webrelay.token" is set. On a
				// hit, only the SID attribute is refreshed. An APIException from the gateway call
				// goes to the outer catch.
				if (cache.get(token) == null) {
					log.debug(uuid + "-> new token");
					ValidateTokenRequest tokenReq = new ValidateTokenRequest();
					tokenReq.setToken(token);
					tokenReq.setRelayid("");
					tokenRsp = ServiceGatewayAPI.validateToken(
						FileRelayAPIConfig.HOST_SERVICEGW_PRIVATES, tokenReq);
					cache.put(token, tokenRsp);
					req.setAttribute("webrelay.token", token);
					if(tokenRsp.getSid() != null)
						request.setAttribute("webrelay.SID", tokenRsp.getSid());
					log.debug(uuid + "-> validate new token"
						+ ", Account=" + tokenRsp.getAccount()
						+ " successfully");
				} else {
					ValidateTokenResponse tokenrsp = cache.get(token);
					if(tokenrsp!=null && tokenrsp.getSid() != null)
						request.setAttribute("webrelay.SID", tokenrsp.getSid());
					log.debug(uuid + "-> validate token"
						+ ", refresh expireTime successfully");
				}

				// Set just before the account lookup and the downstream chain, and removed in the
				// finally below, so a pooled thread never carries one request's token into the
				// next.
				threadLocalUserToken.set(token);

				try {
					TokenTableDAO.AccountAndServiceQuotaModal aaq = TokenTableDAO.getAccountAndPackageByToken(token);

					if (aaq == null) {
						String msg = "Fetch Account & UserId fail. AccountInfo: null";
						log.warn(msg);
						throw new APIException(
							2, msg);
					} else {
						StringBuilder msg = new StringBuilder(uuid);
						// The two account attributes are set only when account info is present; a
						// missing quota does not stop the request.
						if (aaq.getAccountInfo() != null) {
							msg.append("Account:").append(
								aaq.getAccountInfo().getAccount());
							msg.append(", UserId:").append(
								aaq.getAccountInfo().getUserid());
							req.setAttribute(WEBRELAY_ACCOUNT_INFO,
								aaq.getAccountInfo());
							req.setAttribute(ACCOUNT_AND_SERVICE_QUOTA_MODAL,
								aaq);
						} else {
							msg.append("AccountInfo: null");
						}

						if (aaq.getServiceQuota() != null) {
							msg.append(" UserServiceQuota: ").append(
								aaq.getServiceQuota().toString());

							// max file size is stored in MB, convert to bytes
							aaq.getServiceQuota()
								.setMaxFileSize(
									aaq.getServiceQuota().getMaxFileSize()
										* FileRelayAPIConfig.CONSTANT_SIZE_MEGABYTES);

							req.setAttribute("webrelay.PackageInfo",
								aaq.getServiceQuota());
						} else {
							msg.append(" UserServiceQuota: null");
						}

						log.debug(msg.toString());
					}
				} catch (SQLException e) {
					e.printStackTrace();
					String errMsg = "Get account information error:"
						+ e.getMessage();
					log.warn(uuid + errMsg);
					// A database failure becomes code 999 and leaves through the outer catch as a
					// 403.
					throw new APIException(
						999, errMsg);
				}
				// This call sits inside the try, so an APIException thrown further down the chain
				// is also turned into a 403 here.
				chain.doFilter(request, response);
			} else {
				String errMsg = "Token is empty";
				log.warn(uuid + req.getRemoteAddr() + "--> token is null or token.length=0");
				throw new APIException(2, errMsg);
			}
		} catch (APIException e) {
			StringBuilder msg = new StringBuilder();
			msg.append("Validate token fail, ").append(e.getMessage());
			log.info(uuid + msg.toString());
			// The error response is sent before the exception is stored as an attribute.
			rsp.sendError(HttpServletResponse.SC_FORBIDDEN, msg.toString());
			request.setAttribute("key.apiexception", e);
		} finally {
			threadLocalUserToken.remove();
		}
	}

	/**
	 * Returns null when called outside a request that this filter is handling.
	 */
	public static String getUserToken() {
		return threadLocalUserToken.get();
	}
}
