/*
 * Stand-in for the maker's omnistore DAO library: per account and day (QuotaDate = DateUtils.formatCompatDateString), the bytes
 * others downloaded from the account's shares and whether the over-quota mail went out (table ShareDownloadQuota). Only
 * the row with Enabled = 1 counts; the first write of a day inserts it (not when the day's row is disabled).
 */
package com.brireria.dao.omnistore;

import com.zallenor.dao.omnistore.model.ShareDownloadQuotaModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.ConnectionUtil;

public class ShareDownloadQuotaDAO {

	private static final ShareDownloadQuotaDAO self = new ShareDownloadQuotaDAO();

	private static final String FIND = "SELECT QuotaUsage, NotifyEmail FROM ShareDownloadQuota "
			+ "WHERE Account = ? AND QuotaDate = ? AND Enabled = 1";
	private static final String UPDATE_NOTIFY_EMAIL = "UPDATE ShareDownloadQuota SET NotifyEmail = 1 "
			+ "WHERE Account = ? AND QuotaDate = ? AND Enabled = 1";
	private static final String ACCUMULATE_QUOTA_USAGE = "UPDATE ShareDownloadQuota SET QuotaUsage = QuotaUsage + ? "
			+ "WHERE Account = ? AND QuotaDate = ? AND Enabled = 1";
	private static final String INSERT = "INSERT INTO ShareDownloadQuota (Account, QuotaDate, QuotaUsage, NotifyEmail, Enabled) "
			+ "SELECT ?, ?, ?, ?, 1 WHERE NOT EXISTS (SELECT 1 FROM ShareDownloadQuota WHERE Account = ? AND QuotaDate = ?)";

	public static ShareDownloadQuotaDAO getInstance() {
		return self;
	}

	/** The account's enabled row of that day, or null. */
	public ShareDownloadQuotaModel findByAccountAndDateAndEnabled(long account, String date) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(FIND)) {
			ps.setLong(1, account);
			ps.setString(2, date);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new ShareDownloadQuotaModel(rs.getLong("QuotaUsage"), rs.getInt("NotifyEmail")) : null;
			}
		}
	}

	/** Marks the day's notice mail as sent; returns the number of rows written (0 when the day's row is disabled). */
	public int updateNotifyEmail(long account, String date) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			try (PreparedStatement ps = conn.prepareStatement(UPDATE_NOTIFY_EMAIL)) {
				ps.setLong(1, account);
				ps.setString(2, date);
				int n = ps.executeUpdate();
				if (n > 0)
					return n;
			}
			return insert(conn, account, date, 0, 1);
		}
	}

	/** Adds the bytes to the day's usage; returns the number of rows written (0 when the day's row is disabled). */
	public int accumulateQuotaUsage(long account, String date, long bytes) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			try (PreparedStatement ps = conn.prepareStatement(ACCUMULATE_QUOTA_USAGE)) {
				ps.setLong(1, bytes);
				ps.setLong(2, account);
				ps.setString(3, date);
				int n = ps.executeUpdate();
				if (n > 0)
					return n;
			}
			return insert(conn, account, date, bytes, 0);
		}
	}

	private static int insert(Connection conn, long account, String date, long quotaUsage, int notifyEmail) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
			ps.setLong(1, account);
			ps.setString(2, date);
			ps.setLong(3, quotaUsage);
			ps.setInt(4, notifyEmail);
			ps.setLong(5, account);
			ps.setString(6, date);
			return ps.executeUpdate();
		}
	}
}
