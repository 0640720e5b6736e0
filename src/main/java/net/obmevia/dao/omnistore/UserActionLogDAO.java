/*
 * Records and queries user action log rows in the UserActionLog table. Inserts take either one
 * model or a list of entry ids that share every other field. Each insert has two forms: one opens
 * and closes its own connection, the other works on a caller's connection and closes only its
 * statement. The list and count queries both use condition(), which builds a WHERE clause from
 * optional owner, actor and date filters. Both then bind parameters in the order the clause places
 * its placeholders: user ids first, then dates. The list query also adds sorting and optional row
 * paging.
 */
package net.obmevia.dao.omnistore;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.SQLUtil;
import com.zallenor.utils.log.ActionType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obmevia.dao.omnistore.modal.UserActionLogModel;

import org.apache.log4j.Logger;

public class UserActionLogDAO {
	
	private final static Logger log = Logger.getLogger(UserActionLogDAO.class);
	/**
	 * CreatedTime comes from the database clock via GETDATE(), so only nine placeholders are
	 * bound. Their order must match the setter sequence in both insert methods.
	 */
	private final static String INSERT = "INSERT INTO UserActionLog (OwnerAccount, ActionAccount, Parent, EntryId, IsFolder, ActionType, AccessLogId, ExpiredTime, CreatedTime, OriginalEntryName) VALUES (?,?,?,?,?,?,?,?,GETDATE(),?) ";
	
	/**
	 * Maps each log row's ActionAccount to that account's userid, so an actor filter compares user
	 * ids rather than account numbers.
	 */
	private final static String SUBQUERY_ACTIONUSERID = "(SELECT B1.userid FROM AccountInfo (NOLOCK) B1 WHERE ActionAccount = B1.account)";
	
	/**
	 * [CONDITION] is replaced by the output of condition(), which is either empty or starts with
	 * WHERE. entryName comes from the file table or the folder table depending on IsFolder, scoped
	 * to the owner, so it is null when no matching row exists there. OriginalEntryName is the name
	 * stored with the log row.
	 */
	private final static String SELECT_USERID_RANGE_SORT = ""
			+ "SELECT [Id] "
			+ ",[OwnerAccount] "
			+ ",B.userid as ownerUserId "
			+ ",[ActionAccount], "
			+ "[OriginalEntryName] "
			+ " , (SELECT B1.userid FROM AccountInfo (NOLOCK) B1 WHERE ActionAccount = B1.account) as actionUserId ,"
			+ " CASE WHEN [IsFolder] = 0 THEN "
			+ " (SELECT rawFileName FROM UserFileTable (NOLOCK) F1 WHERE [EntryId] = F1.FileId and [OwnerAccount] = F1.account) "
			+ "  WHEN [IsFolder] = 1 THEN "
			+ "  (SELECT rawfoldername FROM userFolderTable (NOLOCK) F1 WHERE [EntryId] = F1.FolderId and [OwnerAccount] = F1.account) "
			+ " END as entryName "
			+ " ,[Parent] "
			+ ",[EntryId] "
			+ ",[IsFolder] "
			+ ",[ActionType] "
			+ ",[AccessLogId] "
			+ ",[ExpiredTime] "
			+ ",[CreatedTime] "
			+ " FROM UserActionLog (NOLOCK) A LEFT JOIN AccountInfo (NOLOCK) B ON (A.OwnerAccount = B.Account) "
			+ " [CONDITION] ";
	
	/**
	 * Uses the same join and condition text as the list query, so the total agrees with the
	 * unpaged list.
	 */
	private final static String SELECT_USERID_RANGE_TOTAL = ""
			+ "SELECT count([Id]) as total "
			+ " FROM UserActionLog (NOLOCK) A LEFT JOIN AccountInfo (NOLOCK) B ON (A.OwnerAccount = B.Account) "
			+ " [CONDITION] ";
	
	/**
	 * Opens its own connection, delegates to the connection overload, and closes the connection
	 * even when the insert fails.
	 */
	public static void insertUserActionLog(UserActionLogModel model)throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			insertUserActionLog(model, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * Works on the caller's connection and leaves it open for the caller; only the statement is
	 * closed here.
	 */
	public static void insertUserActionLog(UserActionLogModel model, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try{
			stmt = conn.prepareStatement(INSERT);
			
			int i=0;
			stmt.setLong(++i, model.getOwnerAccount());
			stmt.setLong(++i, model.getActionAccount());
			stmt.setLong(++i, model.getParent());
			stmt.setLong(++i, model.getEntryId());
			stmt.setBoolean(++i, model.isFolder());
			stmt.setString(++i, model.getActionType().getAction());
			stmt.setString(++i, model.getAccessLogId());
			stmt.setTimestamp(++i, model.getExpiredTime());
			// A null original name is written as SQL NULL.
			if(null != model.getOriginalEntryName()) {
				stmt.setString(++i, model.getOriginalEntryName());
			} else {
				stmt.setNull(++i, Types.BIGINT);
			}
			stmt.executeUpdate();
		}finally{
			DBUtils.closeQuietly(stmt);
		}
	}

	/**
	 * Opens its own connection for the batch and closes it afterwards, whether or not the batch
	 * succeeds.
	 */
	public static void insertBatchUserActionLog(long ownerAccount, long actionAccount, long parent
			, String[] ids, boolean isFolder, ActionType actionType, String accessLogId, Timestamp expiredTime, String originalEntryName
			) throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			insertBatchUserActionLog(ownerAccount, actionAccount, parent, ids, isFolder, actionType, accessLogId, expiredTime, originalEntryName, conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}

	/**
	 * Adds one batched row per id, all sharing the other fields, and sends them with a single
	 * executeBatch. Each id must parse as a long. A non-numeric id throws NumberFormatException
	 * while the batch is still being built, so nothing from that call is executed. Example: ids
	 * {"12","15"} produce two rows that differ only in EntryId.
	 */
	public static void insertBatchUserActionLog(long ownerAccount, long actionAccount, long parent
			, String[] ids, boolean isFolder, ActionType actionType, String accessLogId, Timestamp expiredTime, String originalEntryName
			, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		try{
			stmt = conn.prepareStatement(INSERT);
			
			for(String entryId : ids) {
				int i=0;
				stmt.setLong(++i, ownerAccount);
				stmt.setLong(++i, actionAccount);
				stmt.setLong(++i, parent);
				stmt.setLong(++i, Long.parseLong(entryId));
				stmt.setBoolean(++i, isFolder);
				stmt.setString(++i, actionType.getAction());
				stmt.setString(++i, accessLogId);
				stmt.setTimestamp(++i, expiredTime);
				if(null != originalEntryName) {
					stmt.setString(++i, originalEntryName);
				} else {
					stmt.setNull(++i, Types.BIGINT);
				}
				stmt.addBatch();
			}

			stmt.executeBatch();
		}finally{
			DBUtils.closeQuietly(stmt);
		}
	}
	
	/**
	 * Returns matching log rows sorted by sortCol. If startRow and endRow are both 0, it returns
	 * the whole result with a plain ORDER BY. Otherwise the query is wrapped by
	 * SQLUtil.dividSQLRows, and the two row bounds are bound after the filter parameters. The row
	 * range is checked after binding but before execution. Example: startRow 0 with endRow 20
	 * fails with code 225, as does startRow 5 with endRow 0, while 1 and 20 run the paged query.
	 */
	public static List<UserActionLogModel> selectListUserActionLog(
			String ownerUserId, String actionUserId, Date startDate, Date endDate, int startRow, int endRow, String sortColumn, boolean desc, Connection conn) throws SQLException, APIException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserActionLogModel> data = new ArrayList<UserActionLogModel>();

		// CreatedTime is used when sortColumn is null or contains characters outside the allowed
		// set.
		String sortCol = "CreatedTime";
			 // the sort column is put into the SQL text, so only plain column names are accepted
			 sortCol =(sortColumn != null && sortColumn.matches("[A-Za-z0-9_.\\[\\]]+")) ? sortColumn : sortCol;
		
		String condition = condition(ownerUserId, actionUserId, startDate, endDate);
		try {	

				String sql = "";

				if (startRow == 0 && endRow == 0) {
					sql = SELECT_USERID_RANGE_SORT.replace("[CONDITION]", condition);			
										
					String orderby = "";
					orderby = (desc) ? "DESC" : "ASC";
					sql += "ORDER BY " + sortCol + " " + orderby ;
					
				}else{
				    sql = SQLUtil.dividSQLRows(SELECT_USERID_RANGE_SORT.replace("[CONDITION]", condition), sortCol, desc);
				}

				log.trace("SQL[selectListUserActionLog]=" + sql);
				
				int i=0;
				stmt = conn.prepareStatement(sql);
				// Dates are bound as text in this millisecond format rather than as timestamps, so
				// the server converts them.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String wStartDate = startDate != null ? df.format(startDate) : "";
				String wEndDate = endDate != null ? df.format(endDate) : "";
				
				// These branches mirror condition(): the placeholders appear owner first, then
				// actor, then dates. Any change here must be made in condition() and in
				// countUserActionLog too.
				if(ownerUserId != null && ownerUserId.length() > 0 && actionUserId != null && actionUserId.length() > 0) {
					
					stmt.setString(++i, ownerUserId);
					stmt.setString(++i, actionUserId);
				} else if(ownerUserId != null && ownerUserId.length() > 0 ){
					
					stmt.setString(++i, ownerUserId);
					
				} else if(actionUserId != null && actionUserId.length() > 0 ){
					
					stmt.setString(++i, actionUserId);
				}
			
				if(startDate != null && endDate != null ) {
					stmt.setString(++i, wStartDate);
					stmt.setString(++i, wEndDate);
				} else if(startDate != null ) {
					stmt.setString(++i, wStartDate);
				} else if(endDate != null) {
					stmt.setString(++i, wEndDate);
				}
				
				// Row bounds are bound only when both are positive, which is the case where the
				// paged query was built.
				if(startRow > 0 && endRow > 0) {
					stmt.setInt(++i, startRow);
					stmt.setInt(++i, endRow);
				}
				
				if(startRow <= 0 && endRow > 0 ){
					throw new APIException(225, "StartRow is incorrect.");
				}else if(endRow < startRow) {
					//startRow is valid, but endRow < startRow
					throw new APIException(225, "Endrow is lower that startRow.");
				}
				
				rs = stmt.executeQuery();
				
				while (rs.next()){
					// The stored ActionType text is prefixed with TYPE_ to look up the constant. A
					// stored value with no matching constant makes valueOf throw, which ends the
					// whole query.
					UserActionLogModel model = new UserActionLogModel(rs.getLong("Id"), rs.getLong("OwnerAccount"), rs.getString("ownerUserId")
														, rs.getLong("ActionAccount"), rs.getString("actionUserId")                                                                   
														, rs.getLong("Parent"), rs.getLong("EntryId"), rs.getString("entryName"),rs.getString("OriginalEntryName")
														, rs.getBoolean("isFolder"), ActionType.valueOf("TYPE_" + rs.getString("ActionType"))
														, rs.getString("AccessLogId"), rs.getTimestamp("ExpiredTime"), rs.getTimestamp("CreatedTime"));

					data.add(model);
				}

		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}

		return data;
	}
	
	/**
	 * Counts rows matching the same filters as selectListUserActionLog, binding parameters in the
	 * same order. Returns 0 if the query yields no row.
	 */
	public static int countUserActionLog(String ownerUserId, String actionUserId, Date startDate, Date endDate, Connection conn) throws SQLException {

		int total = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String condition = condition(ownerUserId, actionUserId, startDate, endDate);
		try {
			String sql = SELECT_USERID_RANGE_TOTAL.replace("[CONDITION]", condition);			

			log.trace("SQL[countUserActionLog]=" + sql);
			
			int i=0;
			stmt = conn.prepareStatement(sql);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String wStartDate = startDate != null ? df.format(startDate) : "";
			String wEndDate = endDate != null ? df.format(endDate) : "";

			if(ownerUserId != null && ownerUserId.length() > 0 && actionUserId != null && actionUserId.length() > 0) {
				stmt.setString(++i, ownerUserId);
				stmt.setString(++i, actionUserId);
			} else if(ownerUserId != null && ownerUserId.length() > 0 ){
				stmt.setString(++i, ownerUserId);
			} else if(actionUserId != null && actionUserId.length() > 0 ){
				stmt.setString(++i, actionUserId);
			}  
			
			if(startDate != null && endDate != null ) {
				stmt.setString(++i, wStartDate);
				stmt.setString(++i, wEndDate);
			} else if(startDate != null ) {
				stmt.setString(++i, wStartDate);
			} else if(endDate != null) {
				stmt.setString(++i, wEndDate);
			}

			rs = stmt.executeQuery();
			
			if (rs.next()){
				total = rs.getInt("total");
			}

		} finally {
			DBUtils.closeQuietly(rs);
			DBUtils.closeQuietly(stmt);
		}

		return total;
	}
	
	/**
	 * Builds the WHERE clause text. The user filters are joined with OR, so a row matches if
	 * either its owner or its actor has the given id; the date filter is then added with AND. Null
	 * or empty strings count as absent. Example: owner "u1" with only a start date gives " WHERE
	 * B.userid = ? AND  CreatedTime > ? ", whose two placeholders take u1 and then the formatted
	 * start date. With no filters the result is an empty string, leaving the query unfiltered.
	 */
	private static String condition(String ownerUserId, String actionUserId, Date startDate, Date endDate) {

		String owernerUser = ((ownerUserId != null && ownerUserId.length() > 0) ? "B.userid = ?" : "");
		String actionUser = ((actionUserId != null && actionUserId.length() > 0) ? SUBQUERY_ACTIONUSERID + " = ?" : "");

		String conditionUser = "";
		if(ownerUserId != null && owernerUser.length() > 0 && actionUser != null && actionUser.length() > 0) {
			conditionUser = " ( "+ owernerUser +" OR "+ actionUser +" )";
		} else if(ownerUserId != null && owernerUser.length() > 0){
			conditionUser = owernerUser;
		} else if(actionUser != null && actionUser.length() > 0){
			conditionUser = actionUser;
		}
		
		String conditionDate = catchDate(startDate, endDate);

		String condition = "";
		if(conditionUser.length() > 0) {
			condition += conditionUser;
		}

		if(condition.length() == 0 && conditionDate.length() > 0) {
			condition += conditionDate;
		} else if(conditionDate.length() > 0) {
			condition += " AND " + conditionDate;
		}

		if(condition.length() > 0) {
			condition = " WHERE " + condition;
		}
		
		return condition;
	}
	
	/**
	 * A bound on one side only is exclusive, whereas BETWEEN includes both ends. So a start-only
	 * filter skips rows created exactly at startDate.
	 */
	private static String catchDate(Date startDate, Date endDate) {

		String date = "";
		if(startDate != null && endDate != null ) {
			date= " CreatedTime BETWEEN ? AND ? ";
		} else if(startDate != null ) {
			date= " CreatedTime > ? ";
		} else if(endDate != null) {
			date= " CreatedTime < ? ";
		}
		return date;
	}
}
