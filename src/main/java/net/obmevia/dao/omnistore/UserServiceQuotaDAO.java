/*
 * Looks up an account's package, either as the bare id or as the id with the package's display
 * name and storage type. getPackageIdByAccount manages its own connection. selectByAccount takes
 * the caller's connection as its first parameter and closes only its statement.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.zallenor.dao.omnistore.model.UserServiceQuotaModel;

/**
 * The package of an account: UserServiceQuota joined with Package.
 */
public class UserServiceQuotaDAO {
	private static final String SELECT_PACKAGE_ID = "SELECT PackageId FROM UserServiceQuota WHERE Account = ?";
	/**
	 * With a LEFT JOIN, an account whose package id has no Package row still yields a model, with
	 * a null display and storage type.
	 */
	private static final String SELECT_BY_ACCOUNT = "SELECT q.PackageId, p.PackageDisplay, p.StorageType "
			+ "FROM UserServiceQuota q LEFT JOIN Package p ON p.PackageId = q.PackageId WHERE q.Account = ?";

	/**
	 * The account's package id, or -1 when it has none.
	 */
	public static int getPackageIdByAccount(long account) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_PACKAGE_ID)) {
			stmt.setLong(1, account);
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first row is read if the account has several.
				return rs.next() ? rs.getInt(1) : -1;
			}
		}
	}

	/**
	 * The account's package, or null when it has none.
	 */
	public static UserServiceQuotaModel selectByAccount(Connection conn, long account) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ACCOUNT)) {
			stmt.setLong(1, account);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// getObject with Integer.class keeps a NULL StorageType as null rather than 0.
				return new UserServiceQuotaModel(rs.getInt("PackageId"), rs.getString("PackageDisplay"),
						rs.getObject("StorageType", Integer.class));
			}
		}
	}
}
