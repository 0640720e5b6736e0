/*
 * Each lookup opens its own connection from ConnectionUtil, runs one parameterised query and
 * closes everything through try-with-resources. The account query is shared by two readers that
 * take different columns: read maps Account and UserId, and selectByAccount maps only Language.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.AccountInfo;

import com.zallenor.dao.omnistore.model.AccountModel;

/**
 * Looks accounts up in AccountInfo. A missing row gives null, except where a method says otherwise.
 */
public class AccountInfoDAO {
	private static final String SELECT_BY_ACCOUNT = "SELECT Account, UserId, Language FROM AccountInfo WHERE Account = ?";
	private static final String SELECT_BY_UID = "SELECT Account FROM AccountInfo WHERE UserId = ?";

	public static AccountInfo getAccountInfoByAccount(long account) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ACCOUNT)) {
			stmt.setLong(1, account);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				return read(rs);
			}
		}
	}

	/**
	 * The Account and UserId columns of the current row.
	 */
	static AccountInfo read(ResultSet rs) throws SQLException {
		AccountInfo info = new AccountInfo();
		// A NULL UserId column comes back as null, not "", so getUserIdByAccount can return null
		// for an existing row.
		info.setAccount(rs.getLong("Account"));
		info.setUserid(rs.getString("UserId"));
		return info;
	}

	/** The account's user id, or "" when the account has no row (ResizedPhoto tests for that). */
	public static String getUserIdByAccount(long account) throws SQLException {
		AccountInfo info = getAccountInfoByAccount(account);
		return info == null ? "" : info.getUserid();
	}

	public static AccountModel selectByAccount(long account) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ACCOUNT)) {
			stmt.setLong(1, account);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				AccountModel model = new AccountModel();
				// Only the language is set; every other AccountModel field keeps whatever its
				// constructor gives it.
				model.setLanguage(rs.getString("Language"));
				return model;
			}
		}
	}

	/**
	 * The account with the user id, or -1 when there is none.
	 */
	public static long getAccountByUid(String userId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_BY_UID)) {
			stmt.setString(1, userId);
			try (ResultSet rs = stmt.executeQuery()) {
				// When several rows share the user id, the first one the database returns is used,
				// because the query has no ORDER BY.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}
}
