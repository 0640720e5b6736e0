/*
 * Reads an account's package capacity together with its used quota and state in one joined query.
 * The INNER JOIN drops the row when the account's package id has no Package row, which gives null
 * just as a missing UserServiceQuota row does. The LEFT JOIN keeps the account when UserQuotaTable
 * has no row for it.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.UserCapacityAndQuotaModal;

public class UserQuotaTableDAO {
	private static final String SELECT = "SELECT q.PackageId, p.PackageCapacity, u.UsedQuota, u.State "
			+ "FROM UserServiceQuota q INNER JOIN Package p ON p.PackageId = q.PackageId "
			+ "LEFT JOIN UserQuotaTable u ON u.Account = q.Account WHERE q.Account = ?";

	public static UserCapacityAndQuotaModal getUserCapacityAndUsedQuota(long account) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return getUserCapacityAndUsedQuota(account, conn);
		}
	}

	/**
	 * The account's package capacity, used quota and state (0 used and state 0 without a
	 * UserQuotaTable row), or null when the account has no package.
	 */
	public static UserCapacityAndQuotaModal getUserCapacityAndUsedQuota(long account, Connection conn) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT)) {
			stmt.setLong(1, account);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// getLong and getInt turn the NULLs from the LEFT JOIN into 0; only the first row
				// is read.
				return new UserCapacityAndQuotaModal(rs.getInt("PackageId"), rs.getLong("PackageCapacity"),
						rs.getLong("UsedQuota"), rs.getInt("State"));
			}
		}
	}
}
