/*
 * Stand-in for the service gateway client (a sign-in service that can't be had here): in-process, the tokens it
 * knows are the rows of omnistore's token table. An empty or unknown token gets APIException code 2, a database
 * failure code 999. The host names are only logged.
 */
package com.zallenor.api.servicegateway;

import com.zallenor.http.api.APIException;

import java.sql.SQLException;
import java.util.List;

import net.obmevia.dao.omnistore.TokenTableDAO;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServiceGatewayAPI {
	private static final Logger log = Logger.getLogger(ServiceGatewayAPI.class);

	public static ValidateTokenResponse validateToken(String host, ValidateTokenRequest req) throws APIException {
		log.debug("validateToken at " + host);
		return validate(req);
	}

	public static ValidateTokenResponse validateToken(List<String> hosts, ValidateTokenRequest req) throws APIException {
		log.debug("validateToken at " + hosts);
		return validate(req);
	}

	private static ValidateTokenResponse validate(ValidateTokenRequest req) throws APIException {
		String token = req.getToken();
		if (StringUtils.isBlank(token)) {
			throw new APIException(2, "Token is empty");
		}
		TokenTableDAO.AccountAndServiceQuotaModal aaq;
		try {
			aaq = TokenTableDAO.getAccountAndPackageByToken(token);
		} catch (SQLException e) {
			throw new APIException(999, "Token lookup failed: " + e.getMessage(), e);
		}
		if (aaq == null || aaq.getAccountInfo() == null) {
			throw new APIException(2, "Invalid token");
		}
		// The token table holds no service id, so the response carries none.
		return new ValidateTokenResponse(null, aaq.getAccountInfo().getAccount());
	}
}
