/*
 * Implementations choose where the connection comes from, and opening one may fail with
 * SQLException.
 */
package com.brireria.selftest;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands the database check a connection to test.
 */
public interface DBResouce {
	Connection getConnection() throws SQLException;
}
