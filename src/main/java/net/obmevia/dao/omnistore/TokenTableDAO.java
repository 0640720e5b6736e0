/*
 * Turns a client token into the account it acts for by joining TokenTable to AccountInfo. The
 * richer lookup also joins the account's quota state, service quota and package. Both lookups hand
 * the joined row to AccountInfoDAO.read, and the richer one wraps that result, the state and the
 * optional quota in AccountAndServiceQuotaModal. updateAccountUserId repoints a token to another
 * account.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.AccountServiceState;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

/**
 * Resolves a client token (TokenTable) to its account, the account's state and its package.
 */
public class TokenTableDAO {
	/**
	 * The INNER JOIN makes a token whose account has no AccountInfo row look unknown. The LEFT
	 * JOINs keep the row when the state, quota or package rows are missing, and leave those
	 * columns NULL.
	 */
	private static final String SELECT_BY_TOKEN = "SELECT t.Account, a.UserId, u.State, q.PackageId, p.StorageType, "
			+ "p.MaxFileSize, p.UploadBandWidth, p.DownloadBandWidth "
			+ "FROM TokenTable t INNER JOIN AccountInfo a ON a.Account = t.Account "
			+ "LEFT JOIN UserQuotaTable u ON u.Account = t.Account "
			+ "LEFT JOIN UserServiceQuota q ON q.Account = t.Account "
			+ "LEFT JOIN Package p ON p.PackageId = q.PackageId "
			+ "WHERE t.Token = ?";

	/**
	 * A new object on every call (callers change the quota in place), or null when the token or
	 * its account is unknown. The service quota is null when the account has no package; the
	 * state is the account's state in UserQuotaTable (0 without a row).
	 */
	public static AccountAndServiceQuotaModal getAccountAndPackageByToken(String token) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_BY_TOKEN)) {
			stmt.setString(1, token);
			try (ResultSet rs = stmt.executeQuery()) {
				// Only the first joined row is used, even if the quota joins match more than one.
				if (!rs.next()) {
					return null;
				}
				AccountInfo info = AccountInfoDAO.read(rs);
				// getInt yields 0 for a NULL State, which is how a missing UserQuotaTable row
				// becomes state 0.
				AccountServiceState state = new AccountServiceState(rs.getInt("State"));
				UserServiceQuota quota = null;
				// PackageId is read as an object so that a missing UserServiceQuota row (NULL) can
				// be told apart from package 0. StorageType stays nullable the same way, while the
				// size and bandwidth columns read as 0 when NULL.
				Integer packageId = rs.getObject("PackageId", Integer.class);
				if (packageId != null) {
					quota = new UserServiceQuota(info.getAccount(), packageId.intValue(), rs.getObject("StorageType", Integer.class),
							rs.getLong("MaxFileSize"), rs.getInt("UploadBandWidth"), rs.getInt("DownloadBandWidth"));
				}
				return new AccountAndServiceQuotaModal(info, state, quota);
			}
		}
	}

	/**
	 * Holds the result of one token lookup: the account, its state, and the service quota, which
	 * is null when the account has no package.
	 */
	public static class AccountAndServiceQuotaModal {
		private AccountInfo accountInfo;
		private AccountServiceState accountServiceState;
		private UserServiceQuota serviceQuota;

		public AccountAndServiceQuotaModal(AccountInfo accountInfo, AccountServiceState accountServiceState, UserServiceQuota serviceQuota) {
			this.accountInfo = accountInfo;
			this.accountServiceState = accountServiceState;
			this.serviceQuota = serviceQuota;
		}

		public AccountInfo getAccountInfo() {
			return accountInfo;
		}

		public AccountServiceState getAccountServiceState() {
			return accountServiceState;
		}

		public UserServiceQuota getServiceQuota() {
			return serviceQuota;
		}
	}

	/** The token's account, or null when the token or its account is unknown. */
	public static AccountInfo getAccountByToken(String token) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			return getAccountByToken(token, conn);
		}
	}

	private static final String SELECT_ACCOUNT_BY_TOKEN = "SELECT t.Account, a.UserId FROM TokenTable t "
			+ "INNER JOIN AccountInfo a ON a.Account = t.Account WHERE t.Token = ?";

	/**
	 * The account and user id of the token, or null when the token or its account is unknown.
	 */
	public static AccountInfo getAccountByToken(String token, Connection conn) throws SQLException {
		// The caller's connection is left open; only the statement and the result set are closed
		// here.
		try (PreparedStatement stmt = conn.prepareStatement(SELECT_ACCOUNT_BY_TOKEN)) {
			stmt.setString(1, token);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? AccountInfoDAO.read(rs) : null;
			}
		}
	}

	private static final String UPDATE_ACCOUNT = "UPDATE TokenTable SET Account = ? WHERE Token = ?";

	/**
	 * Makes the token act for the account (whose user id is given); false when the token is unknown.
	 */
	public static boolean updateAccountUserId(String token, long account, String userId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(UPDATE_ACCOUNT)) {
			stmt.setLong(1, account);
			stmt.setString(2, token);
			return stmt.executeUpdate() > 0;
		}
	}
}
