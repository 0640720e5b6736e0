/*
 * Opens a new JDBC connection through DriverManager for a fixed URL, and every DAO here gets its
 * connections from it.
 */
package net.obmevia.dao.metadata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionUtil {
	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection("proxool.mddb");
	}
}
