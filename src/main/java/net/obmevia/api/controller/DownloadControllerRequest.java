/*
 * Reads a download request's parameters from cookies and resolves what the controller needs: a
 * service-gateway token and a FileItemInfo naming the file by share code or file id. All the work
 * happens in the constructor. Missing values get defaults, and the opt cookie decides whether the
 * token is looked up from the caller's own token cookie or newly requested for the configured
 * share user. Failures are thrown as a plain Exception whose message the controller inspects. The
 * getters only return what the constructor set.
 */
package net.obmevia.api.controller;

import com.zallenor.api.servicegateway.Token;
import com.zallenor.api.servicegateway.TokenManager;
import com.zallenor.http.HttpUtil;
import com.zallenor.utils.crypto.CryptoException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.FileRelayConfigDAO;
import net.obmevia.dao.omnistore.FindTokenInfoDAO;
import net.obmevia.dao.omnistore.modal.FileItemInfo;
import net.obmevia.dao.omnistore.modal.FindTokenInfo;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

public class DownloadControllerRequest {
	private static Logger logger = Logger.getLogger(DownloadControllerRequest.class);
	private String token;
	private String uuid;
	private String fileid;
	private FindTokenInfo findTokenInfo;
	private FileItemInfo fileItemInfo;
	private Token tokenInfo;
	private boolean guestFlag;
	private String option;
	private String preview;
	private String computerSeq;
	private String version;

	/**
	 * With no cookies at all, only option and preview get defaults. token, file item, computerSeq
	 * and version stay null, which the controller treats as file not found.
	 */
	public DownloadControllerRequest(HttpServletRequest req) throws Exception {
		guestFlag = false;
		if(req.getCookies()==null) {
			this.option= "3";
			this.preview= "0";
			return;
		}
		
		Map<String, Cookie> cookieMap = HttpUtil.toCookieMap(req.getCookies());
		
		if (cookieMap.get("token") != null)
			token = cookieMap.get("token").getValue();

		System.out.println("token from cookie:" + (token != null ? "present" : "null"));

		if (cookieMap.get("sharecode") != null)
			uuid = (cookieMap.get("sharecode").getValue());

		System.out.println("uuid from cookie:" + uuid);
		if (cookieMap.get("fileid") != null)
			fileid = (cookieMap.get("fileid").getValue());

		System.out.println("fileid from cookie:" + fileid);

		if (cookieMap.get("opt") != null)
			option = (cookieMap.get("opt").getValue());
		
		System.out.println("option from cookie:" + option);
		// Defaults: option becomes 3 and, below, preview becomes 0 and version becomes 0 when
		// absent or empty. computerSeq becomes an empty string only when absent; an empty cookie
		// stays empty.
		if(option == null || option.length() == 0)
			option="3";

		if (cookieMap.get("preview") != null)
			preview = (cookieMap.get("preview").getValue());
		System.out.println("preview from cookie:" + preview);

		if (preview == null || preview.length() == 0)
			preview = "0";
		
		if (cookieMap.get("cs") != null)
			computerSeq = (cookieMap.get("cs").getValue());
		
		System.out.println("computerSeq from cookie:" + computerSeq);
		
		if(computerSeq == null)
			computerSeq = "";

		if (cookieMap.get("ve") != null)
			version = (cookieMap.get("ve").getValue());

		if (version == null || version.length() == 0)
			version = "0";

		// Token and file item are resolved only when the fileid or sharecode cookie is non-empty;
		// otherwise fileItemInfo stays null.
		if ((fileid != null && fileid.length() != 0) || (uuid != null && uuid.length() != 0)) {
			// option "2" uses the caller's own token, anything else a new share-user token
			if (option.equals("2")) {
				try {
					// Option 2 relies on the token cookie. Its lookup supplies the user, the file
					// relay private IP and the account used by the ownership check further down.
					findTokenInfo = FindTokenInfoDAO.getFindTokenInfo(this.token);
					tokenInfo = new Token();
					tokenInfo.setUser(findTokenInfo.getUserid());
					tokenInfo.setToken(this.token);
					tokenInfo.setFilerelay(findTokenInfo.getPrivateip());
				} catch (SQLException e) {
					logger.warn(e);
					throw new Exception("Set TokenInfo Fail (" + e.getMessage() + ")");

				}
			} else {
				// Option 1 marks the request as a guest. Option 3 and any unrecognised value take
				// the same path without the guest flag.
				guestFlag = option.equals("1");
				try {
					// The new token is issued for the configured share-user credentials, not for
					// the caller. Its file relay and info relay addresses are then looked up by
					// that new token.
					tokenInfo = TokenManager.requestClearNewToken(
							FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE,
							FileRelayAPIConfig.SIMPLESHAREUSERID,
							FileRelayAPIConfig.SIMPLESHAREPASSWORD,FileRelayAPIConfig.SIMPLESHAREHASHPASSWORD);
					logger.debug(tokenInfo);
					try {
						tokenInfo.setFilerelay(FileRelayConfigDAO
								.getPrivateFileRelayIP(tokenInfo.getToken()));
						tokenInfo.setInforelay(FileRelayConfigDAO.getPrivateInfoRelayIP(tokenInfo.getToken()));
					} catch (SQLException e) {
						logger.warn(e);
						throw new Exception("Get FileRelay/InfoRelay IP Fail ("
								+ e.getMessage() + ")");
					}
				} catch (IOException e) {
					// Each failure is rethrown as a plain Exception with a fixed prefix followed
					// by the cause's message, which the controller classifies by text.
					logger.warn(e);
					throw new Exception("Create new token Fail ("
							+ e.getMessage() + ")");

				} catch (JDOMException e) {
					logger.warn(e);
					throw new Exception("Create new token Fail ("
							+ e.getMessage() + ")");

				} catch (CryptoException e) {
					logger.warn(e);
					throw new Exception("Create new token Fail ("
							+ e.getMessage() + ")");

				}
			}

			logger.debug("uuid:" + uuid);
			logger.debug("fileid:" + fileid);

			fileItemInfo = new FileItemInfo();
			fileItemInfo.setVersion(version);

			// When both cookies are present, the share code wins and the file id is not set on the
			// item. For example, sharecode=ab12 with fileid=55 queries by ab12 only.
			if (uuid != null && uuid.length() > 0) {
				fileItemInfo.setSharecode(uuid);
			} else if (fileid != null && fileid.length() > 0) {
				fileItemInfo.setFID(fileid);
			}

			// Ownership is checked only for option 2. An item account of 0 skips the check. Any
			// other mismatch with the token's account throws the AUTHENTICATION_FAIL message,
			// which the controller turns into fe=2.
			if (option.equals("2")
					&& (fileItemInfo.getAccount() != 0 && fileItemInfo
							.getAccount() != findTokenInfo.getAccount())) {
				logger.warn("The user has not right to download this file!!");
				throw new Exception("AUTHENTICATION_FAIL");
			}
			return;
		}

	}

	public boolean IsGuest() {
		return guestFlag;
	}

	public String getUuid() {
		return uuid;
	}

	public String getToken() {
		return token;
	}

	public String getFileid() {
		return fileid;
	}

	public FileItemInfo getFileItemInfo() {
		return fileItemInfo;
	}

	public Token getTokenInfo() {
		return tokenInfo;
	}

	public String getOption() {
		return option;
	}

	public String getPreview() {
		return preview;
	}
	
	public String getComputerSeq() {
		return computerSeq;
	}

	public String getVersion() {
		return version;
	}
	
	
}
