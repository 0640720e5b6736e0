/*
 * Stand-in for the maker's JDBC library (com.zallenor.utils.jdbc): a connection factory over
 * java.sql.DriverManager (no pool). Settings: jdbc.url, jdbc.username, jdbc.password, and optionally
 * jdbc.driver (a driver class to load first).
 */
package com.zallenor.utils.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class DBCPConnectionFactory extends ConnectionFactory {
	private final String url;
	private final String username;
	private final String password;

	public DBCPConnectionFactory(Properties props) throws ClassNotFoundException {
		String driver = props.getProperty("jdbc.driver");
		if (StringUtils.isNotBlank(driver)) {
			Class.forName(driver.trim());
		}
		url = props.getProperty("jdbc.url");
		username = props.getProperty("jdbc.username");
		password = props.getProperty("jdbc.password");
	}

	@Override
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, username, password);
	}
}
