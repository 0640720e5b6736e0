/*
 * The single source of JDBC connections for these DAOs, switchable at runtime between an injected
 * factory and the pool.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.zallenor.utils.jdbc.ConnectionFactory;

public class ConnectionUtil {
	/**
	 * volatile so that a factory set on one thread is seen by all other threads without locking.
	 */
	private static volatile ConnectionFactory factory = null;

	/**
	 * Once a factory is set (ToolsHelper without proxool), connections come from it; until then
	 * from the proxool pool "omnistore".
	 */
	public static void setConnectionFactory(ConnectionFactory f) {
		factory = f;
	}

	/**
	 * Every overload without a Connection argument gets its connection here and closes it itself.
	 */
	public static Connection getConnection() throws SQLException {
		// Read once into a local variable so that a concurrent change between the test and the
		// call can't produce a null.
		ConnectionFactory f = factory;
		if (f != null) {
			return f.getConnection();
		}
		return DriverManager.getConnection("proxool.omnistore");
	}
}
