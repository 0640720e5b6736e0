/*
 * Stand-in for the service gateway client's sign-in (a service that can't be had here): a new token is a new
 * row of omnistore's token table for the account whose AccountInfo row has the user id. The passwords are not
 * checked (the stand-in keeps none). An empty or unknown user id gets APIException code 2, a database failure
 * code 999. The host is only logged.
 */
package com.zallenor.api.servicegateway;

import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import net.obmevia.dao.omnistore.AccountInfoDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TokenManager {
	private static final Logger log = Logger.getLogger(TokenManager.class);
	private static final String INSERT_TOKEN = "INSERT INTO TokenTable (Token, Account) VALUES (?, ?)";

	public static Token requestClearNewToken(String host, String userId, String password, String hashPassword)
			throws IOException, APIException {
		log.debug("requestClearNewToken at " + host + " for " + userId);
		if (StringUtils.isBlank(userId)) {
			throw new APIException(2, "User id is empty");
		}
		Token token = new Token();
		token.setUser(userId);
		token.setToken(UUID.randomUUID().toString().replace("-", ""));
		try {
			long account = AccountInfoDAO.getAccountByUid(userId);
			if (account < 0) {
				throw new APIException(2, "Unknown user " + userId);
			}
			try (Connection conn = ConnectionUtil.getConnection();
					PreparedStatement stmt = conn.prepareStatement(INSERT_TOKEN)) {
				stmt.setString(1, token.getToken());
				stmt.setLong(2, account);
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new APIException(999, "Token creation failed: " + e.getMessage(), e);
		}
		return token;
	}
}
