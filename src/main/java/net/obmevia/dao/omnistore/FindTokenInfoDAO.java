/*
 * One query on a fresh connection joins the token to its account and, where present, to its file
 * relay, then maps the first row to a FindTokenInfo.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.FindTokenInfo;

/**
 * Resolves a token (TokenTable) to its account, user id and the private address of its file relay.
 */
public class FindTokenInfoDAO {
	private static final String SELECT_BY_TOKEN = "SELECT t.Account, a.UserId, r.PrivateIP "
			+ "FROM TokenTable t INNER JOIN AccountInfo a ON a.Account = t.Account "
			+ "LEFT JOIN FileRelayConfig r ON r.RelayId = t.RelayId AND r.RelayType = 'file' "
			+ "WHERE t.Token = ?";

	/**
	 * Null when the token or its account is unknown; the address is null when its relay has no
	 * file relay row.
	 */
	public static FindTokenInfo getFindTokenInfo(String token) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_BY_TOKEN)) {
			stmt.setString(1, token);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? new FindTokenInfo(rs.getLong("Account"), rs.getString("UserId"), rs.getString("PrivateIP")) : null;
			}
		}
	}
}
