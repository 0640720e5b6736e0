/*
 * Stand-in for the maker's JDBC library (com.zallenor.utils.jdbc): named connection factories. A factory
 * class is registered by name with its settings; it needs a public constructor taking Properties.
 */
package com.zallenor.utils.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConnectionFactory {
	private static final Map<String, ConnectionFactory> factories = new ConcurrentHashMap<String, ConnectionFactory>();

	public static void registerFactory(String name, String className, Properties props) throws ReflectiveOperationException {
		ConnectionFactory f = (ConnectionFactory) Class.forName(className).getConstructor(Properties.class).newInstance(props);
		factories.put(name, f);
	}

	/** The factory registered under the name; IllegalArgumentException if there is none. */
	public static ConnectionFactory getFactory(String name) {
		ConnectionFactory f = factories.get(name);
		if (f == null) {
			throw new IllegalArgumentException("no connection factory registered as " + name);
		}
		return f;
	}

	public abstract Connection getConnection() throws SQLException;
}
