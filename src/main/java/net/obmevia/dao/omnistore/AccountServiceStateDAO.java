/*
 * Reads one account's state for one service from AccountServiceState on a fresh connection and
 * never returns null.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.AccountServiceState;

public class AccountServiceStateDAO {
	private static final String SELECT_STATE = "SELECT State FROM AccountServiceState WHERE Account = ? AND ServiceId = ?";

	/**
	 * An account with no row for the service has state 0 (no restriction).
	 */
	public static AccountServiceState getAccountStateByAccountService(long account, int serviceId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_STATE)) {
			stmt.setLong(1, account);
			stmt.setInt(2, serviceId);
			try (ResultSet rs = stmt.executeQuery()) {
				// getInt also maps a NULL State to 0, so a row with no state reads the same as no
				// row.
				return new AccountServiceState(rs.next() ? rs.getInt("State") : 0);
			}
		}
	}
}
