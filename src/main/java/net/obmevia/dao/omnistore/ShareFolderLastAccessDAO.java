/*
 * Reads share-folder last-access records from SQL Server over a JDBC connection supplied by the
 * caller and returns them as models or counts. Both list methods take a row window and a sort
 * column. A window of 0 to 0 returns every row with ORDER BY appended directly, while any other
 * window goes through SQLUtil.dividSQLRows, and the code then binds startRow and endRow after the
 * query's own parameters. Each count method runs the same FROM and WHERE as one of the list
 * queries, so a page can be paired with its total. Each method closes its statement and result
 * set, but the connection stays with the caller.
 */
package net.obmevia.dao.omnistore;

import com.brireria.tools.ToolsHelper;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obmevia.dao.omnistore.modal.ShareFolderLastAccessModel;

import org.apache.log4j.Logger;

public class ShareFolderLastAccessDAO {
	private static final Logger log = Logger.getLogger(ShareFolderLastAccessDAO.class);
	/**
	 * The WHERE tests B's LastAccessDate, so entries with no matching ShareFolderLastAccess row
	 * get a null date, DATEDIFF returns null, and the row is dropped. Only folders last accessed
	 * more than the given number of days ago remain. The trailing space lets callers append ORDER
	 * BY.
	 */
	private static final String SUBQUERY_LAST_ACCESS_FOLDER = 
			"SELECT B.[LastAccessDate], B.[Account], B.[ModifyDate], "
			+" (SELECT B1.userid FROM AccountInfo (NOLOCK) B1 WHERE B.[Account] = B1.account) as userId, "
			+" B.[EntryId], "
			+" (SELECT rawfoldername FROM userFolderTable (NOLOCK) F1 WHERE B.[EntryId] = F1.FolderId and B.[Account] = F1.account) as rawfoldername "
			+" FROM DataAccess2FsEntry (NOLOCK) A LEFT JOIN ShareFolderLastAccess (NOLOCK) B ON (A.[Account]=B.[Account] and A.[EntryId]=B.[EntryId] and A.[IsFolder]=1) "
			+" LEFT JOIN [FsEntry2Section] (NOLOCK) C ON (B.[Account] = C.[Account] and B.[EntryId]=C.[EntryId]) "
			+" where A.[Account] = ? and DATEDIFF(day, B.[LastAccessDate], getDate()) > ? " ;
	/**
	 * Counts non-null LastAccessDate values under the same joins and filter as the listing query,
	 * so it matches that query's unpaged row count.
	 */
	private static final String SELECT_LAST_ACCESS_TOTAL =
			"SELECT count(B.[LastAccessDate]) as total "
			+" FROM DataAccess2FsEntry (NOLOCK) A LEFT JOIN ShareFolderLastAccess (NOLOCK) B ON (A.[Account]=B.[Account] and A.[EntryId]=B.[EntryId] and A.[IsFolder]=1) "
			+" LEFT JOIN [FsEntry2Section] (NOLOCK) C ON (B.[Account] = C.[Account] and B.[EntryId]=C.[EntryId]) "
			+" where A.[Account] = ? and DATEDIFF(day, B.[LastAccessDate], getDate()) > ? " ;
	/**
	 * There is no WHERE clause, so every account is listed. Each correlated subquery must return
	 * at most one row per account and entry, or SQL Server raises an error at run time.
	 */
	private static final String SELECT_SHAREFOLDERLASTACCESS_BY_ACCOUNT = 
			 " SELECT A.Account ,"
			+" (SELECT UserId FROM AccountInfo (NOLOCK) F1 WHERE A.[Account] = F1.account) as userId , "
			+" A.EntryId, "
			+" (SELECT FolderQuota FROM DataAccess2FsEntry (NOLOCK) F1 WHERE A.[EntryId] = F1.EntryId and A.[Account] = F1.account) as FolderQuota , "
			+" (SELECT rawfoldername FROM userFolderTable (NOLOCK) F1 WHERE A.[EntryId] = F1.FolderId and A.[Account] = F1.account) as rawfoldername, "
			+" \t(SELECT treesize FROM userFolderTable (NOLOCK) F1 WHERE A.[EntryId] = F1.FolderId and A.[Account] = F1.account) as treesize, "
			+" A.[LastAccessDate]\t"
			+" FROM ShareFolderLastAccess A " ;
	private static final String COUNT_SHAREFOLDERLASTACCESS = 
			  " SELECT Count(A.EntryId) as total "
			 +"FROM ShareFolderLastAccess A " ;
	
	
	public static List<ShareFolderLastAccessModel> selectListShareFolderLastAccess(
			Long account,
			int diffDay,
			int startRow, int endRow,
			String sortColumn, boolean desc, Connection conn) throws SQLException,APIException {
		
		// For example, 0 to 10 is rejected, 5 to 3 is rejected, 3 to 0 is rejected by the second
		// check, and 0 to 0 means all rows.
		if ((startRow <= 0) && (endRow > 0))
			throw new APIException(225, "StartRow is incorrect.");
		if (endRow < startRow)
			throw new APIException(225, "Endrow is lower that startRow.");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ShareFolderLastAccessModel> data = new ArrayList<ShareFolderLastAccessModel>();
		// A null or rejected sortColumn falls back to this default.
		String sortCol = "LastAccessDate";
		// the sort column is concatenated into the SQL, so only plain column identifiers are accepted
		sortCol = (sortColumn != null && sortColumn.matches("[A-Za-z0-9_.\\[\\]]+")) ? sortColumn
				: sortCol;
		try {
			String sql = "";
			// The unpaged form sorts in place, and desc picks the direction.
			if (startRow == 0 && endRow == 0) {
				sql = 
						SUBQUERY_LAST_ACCESS_FOLDER ;
				String orderby = desc ? "DESC" : "ASC";
				sql += "ORDER BY " + sortCol + " " + orderby;
			} else {
				sql = SQLUtil.dividSQLRows(
						SUBQUERY_LAST_ACCESS_FOLDER , sortCol,
						desc);
			}
			log.trace("SQL[selectListUserActionLog]=" + sql);
			stmt = conn.prepareStatement(sql);

			// Binding order follows the SQL: the account, then diffDay, then the window bounds
			// only when paging, e.g. 1 to 20 fills parameters 3 and 4.
			int i = 0;
			stmt.setLong(++i, account);
			stmt.setInt(++i, diffDay);
			if (startRow > 0 && endRow > 0) {
				stmt.setInt(++i, startRow);
				stmt.setInt(++i, endRow);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// userId and rawfoldername come from subqueries and are null when AccountInfo or
				// userFolderTable has no matching row.
				ShareFolderLastAccessModel model = new ShareFolderLastAccessModel(
						rs.getLong("Account"),
						rs.getString("userId"),
						rs.getLong("EntryId"), 
						rs.getString("rawfoldername"),
						rs.getTimestamp("LastAccessDate"),
						rs.getTimestamp("ModifyDate")
					);
				data.add(model);
			}
		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}
		return data;
	}
	
	/**
	 * Returns 0 if the query yields no row. diffDay is compared with DATEDIFF in whole days
	 * against the server's current date.
	 */
	public static int countUserShareFolderLastAccess(
			Long account, int diffDay,Connection conn) throws SQLException {
		int total = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = SELECT_LAST_ACCESS_TOTAL ;
			log.trace("SQL[countUserShareFolderLastAccess]=" + sql);
			stmt = conn.prepareStatement(sql);
			int i = 0;
			stmt.setLong(++i, account);
			stmt.setInt(++i, diffDay);
			rs = stmt.executeQuery();
			if (rs.next()) {
				total = rs.getInt("total");
			}
		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}
		return total;
	}
	
	
	public static List<ShareFolderLastAccessModel> ListFolderLastAccess(
			int unit,
			int startRow, int endRow,
			String sortColumn, boolean desc, Connection conn) throws SQLException,APIException {
		
		if ((startRow <= 0) && (endRow > 0))
			throw new APIException(225, "StartRow is incorrect.");
		if (endRow < startRow)
			throw new APIException(225, "Endrow is lower that startRow.");
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ShareFolderLastAccessModel> data = new ArrayList<ShareFolderLastAccessModel>();
		String sortCol = "LastAccessDate";
		// the sort column is concatenated into the SQL, so only plain column identifiers are accepted
		sortCol = (sortColumn != null && sortColumn.matches("[A-Za-z0-9_.\\[\\]]+")) ? sortColumn
				: sortCol;
		try {
			String sql = "";
			if (startRow == 0 && endRow == 0) {
				sql = 
						SELECT_SHAREFOLDERLASTACCESS_BY_ACCOUNT ;
				String orderby = desc ? "DESC" : "ASC";
				sql += "ORDER BY " + sortCol + " " + orderby;
			} else {
				sql = SQLUtil.dividSQLRows(
						SELECT_SHAREFOLDERLASTACCESS_BY_ACCOUNT , sortCol,
						desc);
			}
			log.trace("SQL[selectListUserActionLog]=" + sql);
			stmt = conn.prepareStatement(sql);

			int i = 0;
			// This query has no placeholders of its own, so the paging bounds are parameters 1 and
			// 2.
			if (startRow > 0 && endRow > 0) {
				stmt.setInt(++i, startRow);
				stmt.setInt(++i, endRow);
			}
			// The unit is converted once before reading rows, and treesize and FolderQuota are
			// divided by it as doubles. getLong returns 0 for SQL NULL, so an entry with no
			// matching folder row shows size 0.
			final double _unit = ToolsHelper.convertUnit(unit);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ShareFolderLastAccessModel model = new ShareFolderLastAccessModel(
						rs.getLong("Account"),
						rs.getString("userId"),
						rs.getLong("EntryId"), 
						rs.getString("rawfoldername"),
						rs.getTimestamp("LastAccessDate"),
						rs.getLong("treesize") / _unit,
						rs.getLong("FolderQuota") / _unit
					);
				data.add(model);
			}
		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}
		return data;
	}
	
	/**
	 * Counts every ShareFolderLastAccess entry, which matches the unpaged row count of
	 * ListFolderLastAccess.
	 */
	public static int countFolderLastAccess(Connection conn) throws SQLException {
		int total = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = COUNT_SHAREFOLDERLASTACCESS;
			log.trace("SQL[countFolderLastAccess]=" + sql);
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			if (rs.next()) {
				total = rs.getInt("total");
			}
		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}
		return total;
	}
	
	/**
	 * Builds a CreatedTime predicate with two, one or no placeholders depending on which dates are
	 * non-null. It returns an empty string when both are null.
	 */
	private static String catchDate (final Date startDate, final Date endDate) {
		String date = "" ;
		if (startDate != null && endDate != null) {
			date = " CreatedTime BETWEEN ? AND ? " ;
		} else if (startDate != null) {
			date = " CreatedTime > ? ";
		} else if (endDate != null) {
			date = " CreatedTime < ? ";
		}
		return date;
	}

}
