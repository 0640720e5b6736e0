/*
 * Reads one named value from SystemVariables through a shared instance; each call opens its own
 * connection and runs its own query.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Named settings kept in SystemVariables (e.g. "virus_pattern_file_version").
 */
public class SystemVariablesDAO {
	private static final Logger log = Logger.getLogger(SystemVariablesDAO.class);
	private static final String SELECT_VALUE = "SELECT VarValue FROM SystemVariables WHERE Name = ?";
	private static final SystemVariablesDAO self = new SystemVariablesDAO();

	public static SystemVariablesDAO getInstance() {
		return self;
	}

	/**
	 * The current value, or null when the name has no row or the table can't be read (logged).
	 */
	public String getValue(String name) {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_VALUE)) {
			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getString("VarValue") : null;
			}
		} catch (SQLException e) {
			log.error("Reading system variable " + name + " fail", e);
			return null;
		}
	}
}
