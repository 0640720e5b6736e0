/*
 * Loads every row of the salt table into a map of salt models keyed by their integer index,
 * reached through the single instance that getInstance returns. The no-argument selectAll opens a
 * connection from ConnectionUtil, delegates to the overload that takes a connection, and then
 * closes it. The overload closes only its own statement and result set, so a connection passed in
 * by the caller stays open.
 */
package com.brireria.dao.metadata;

import com.brireria.dao.metadata.model.ModelEncryptionSalt;
import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.obmevia.dao.metadata.ConnectionUtil;

public class DAOEncryptionSalt {

	public static DAOEncryptionSalt getInstance() {
		return _instance;
	}
	
	/**
	 * Created when the class is initialized, so getInstance never returns null, and the private
	 * constructor keeps this the only instance.
	 */
	private static final DAOEncryptionSalt _instance = new DAOEncryptionSalt();
	
	private DAOEncryptionSalt() {}
	
	private static final String SQL_SELECTALL = "SELECT * FROM salttable";
	public Map<Integer, ModelEncryptionSalt> selectAll() throws SQLException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return selectAll(conn);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	public Map<Integer, ModelEncryptionSalt> selectAll(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = conn.prepareStatement(SQL_SELECTALL);
			rset = stmt.executeQuery();
			// An empty table returns Collections.EMPTY_MAP, which rejects put, so callers must not
			// add to the result; otherwise a new HashMap is filled.
			if (rset.next()) {
				Map<Integer, ModelEncryptionSalt> map = new HashMap<Integer, ModelEncryptionSalt>();
				do {
					// Column 1 is read as the index and column 2 as a string that is turned into
					// bytes; if two rows share an index, the later row replaces the earlier one in
					// the map.
					ModelEncryptionSalt model = new ModelEncryptionSalt(rset.getInt(1), ByteUtils.getBytes(rset.getString(2)));
					map.put(model.getIndex(), model);
				} while (rset.next());
				return map;
			} else {
				return Collections.EMPTY_MAP;
			}
		} finally {
			DBUtils.closeQuietly(stmt, rset);
		}
	}
}
