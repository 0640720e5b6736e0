/*
 * Both public lookups share one join query and differ only in the RelayType value, file or info,
 * passed to it; each opens and closes its own connection.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Private addresses of the relays that serve a token (FileRelayConfig rows of the token's
 * TokenTable.RelayId). Each method returns null when there is no such row.
 */
public class FileRelayConfigDAO {
	/**
	 * INNER JOIN, so an unknown token and a relay without a row of that type both give null.
	 */
	private static final String SELECT_PRIVATE_IP = "SELECT r.PrivateIP FROM TokenTable t "
			+ "INNER JOIN FileRelayConfig r ON r.RelayId = t.RelayId WHERE t.Token = ? AND r.RelayType = ?";

	public static String getPrivateFileRelayIP(String token) throws SQLException {
		return getPrivateIP(token, "file");
	}

	public static String getPrivateInfoRelayIP(String token) throws SQLException {
		return getPrivateIP(token, "info");
	}

	private static String getPrivateIP(String token, String relayType) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_PRIVATE_IP)) {
			stmt.setString(1, token);
			stmt.setString(2, relayType);
			try (ResultSet rs = stmt.executeQuery()) {
				// When several relays match, the first row returned wins, because the query has no
				// ORDER BY.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
