/*
 * Servlet that turns a scrambled download link into a forward to the direct-download API. It reads
 * the scrambled parameter, the sid and an optional error-page address, and lets
 * EasyDownloadManager decode and check them into a token and a target path. It then looks up the
 * account for that token, stores it as a request attribute and forwards the request. Any failure
 * redirects to the error page instead, with an fe code: the APIException's own code, or 999 for
 * anything else.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.AccessLogFilter;
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EasyDownload extends HttpServlet {
	private static final Logger logger = Logger.getLogger(EasyDownload.class);

	@Override
	protected void service(
		HttpServletRequest req,
		HttpServletResponse resp) throws ServletException, IOException {
		ThreadLocalLogger.getInstance().init(logger, APIUtils.getLogUUID(req));
		String scrambleFileParam = req.getParameter(EasyDownloadManager.PARAM_SCRAMBLE_FILE);
		String sid = req.getParameter(EasyDownloadManager.PARAM_SID);
		// Checked before use, so both the error redirect and the u parameter of the forwarded path
		// carry the checked value.
		String errRespUrl = keepOnThisSite(req, req.getParameter(EasyDownloadManager.PARAM_ERR_RESPONSE_URL));
		// This is empty unless the account attribute is already set; it is read again once
		// setAccountAndService has stored the attribute.
		String userId = getUserId(req);
		
		ThreadLocalLogger.getInstance().info(String.format("%s's request", userId));
		try {
			String tokenAndDirectdownloadApiPath[] = 
				EasyDownloadManager.fetchTokenAndTargetApiPath(sid, scrambleFileParam, errRespUrl);
			String token = tokenAndDirectdownloadApiPath[0];
			// Stores the account attribute before forwarding, so it travels with the forwarded
			// request.
			setAccountAndService(req, token);
			userId = getUserId(req);
			req.getRequestDispatcher(tokenAndDirectdownloadApiPath[1])
			.forward(req, resp);
			ThreadLocalLogger.getInstance().info(String.format("user %s's request forwarded to DirectDownload", userId));
 		} catch (APIException e) {
			AccessLogFilter.logWebRelayException(req, e);
			resp.sendRedirect(getErrorPageURL(errRespUrl, e.getErrorCode()));
		} catch (Exception e) {
			ThreadLocalLogger.getInstance().error(e);
			// Unexpected errors, such as an IllegalBlockSizeException from decryption, are
			// recorded in the access log under code 999.
			APIException apie = new APIException( 999, e.getMessage());
			AccessLogFilter.logWebRelayException(req, apie);
			resp.sendRedirect(getErrorPageURL(errRespUrl, 999));
		}

	}
	
	private void setAccountAndService(HttpServletRequest req, String token) throws APIException {
		TokenTableDAO.AccountAndServiceQuotaModal aaq = null;
		try {
			// An SQL failure becomes code 999 and a missing record becomes code 2; both end in the
			// redirect in service.
			aaq = TokenTableDAO.getAccountAndPackageByToken(token);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}
		if (null == aaq) {
			throw new APIException(2, "Failed to get AccountInfo for token");
		}
		req.setAttribute("webrelay.AccountInfo", aaq.getAccountInfo());
	}
	
	private String getUserId(HttpServletRequest req) {
		AccountInfo aInfo = (AccountInfo) req.getAttribute("webrelay.AccountInfo");
		if (null == aInfo) {
			return "";
		}
		return aInfo.getUserid();
	}
	
	/**
	 * The error page stays on this site: a path of it, or an address of this host. Another site's
	 * address gets the default page, here and in DirectDownload that the link is forwarded to.
	 */
	private String keepOnThisSite(HttpServletRequest req, String errRespUrl) {
		if (StringUtils.isBlank(errRespUrl)) {
			return errRespUrl;
		}
		try {
			URI uri = new URI(errRespUrl);
			// Without a host, the address must be a path starting with a single slash; one
			// starting with two slashes names another host and is refused. With a host, the host
			// must equal this request's server name, ignoring case.
			if (null == uri.getHost() ? errRespUrl.startsWith("/") && !errRespUrl.startsWith("//")
					: uri.getHost().equalsIgnoreCase(req.getServerName())) {
				return errRespUrl;
			}
		} catch (URISyntaxException e) {
			// not an address: the default page
		}
		return "/simplemessage/";
	}

	private String getErrorPageURL(String errRespUrl, int status) {
		// A blank address, which keepOnThisSite passes through unchanged, falls back to the
		// default page, so code 999 gives /simplemessage/?fe=999.
		if (!StringUtils.isNotBlank(errRespUrl)) {
			return String.format("%s?fe=%d", "/simplemessage/", status);
		}
		return String.format("%s?fe=%d", errRespUrl, status);
	}
}
