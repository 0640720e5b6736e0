/*
 * Stand-in for the SQL Server databases (omnistore, mddb) that can't be had here: a small JDBC driver that hands on
 * to an embedded H2 database in SQL Server mode. URLs look like "jdbc:sqlserver-standin:<h2 url without jdbc:h2:>".
 * H2 can't take these T-SQL forms of the given SQL, so each statement's text is changed before H2 sees it:
 * - the legacy table hint "(nolock)", with or without WITH in front ("FROM T (nolock)", "T as a (nolock)",
 *   "T WITH (NOLOCK)"): dropped (H2 reads every row committed anyway).
 */
package standin.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class SqlServerStandInDriver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:sqlserver-standin:";
	private static final Pattern NOLOCK = Pattern.compile("(?i)(\\bwith\\s*)?\\(\\s*nolock\\s*\\)");

	static {
		try {
			DriverManager.registerDriver(new SqlServerStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String translate(String sql) {
		// The hint is removed wherever the pattern matches, even inside string literals or SQL
		// comments, so the literal 'a (nolock) b' becomes 'a  b', whereas SQL Server leaves
		// literal text as written.
		return sql == null ? null : NOLOCK.matcher(sql).replaceAll("");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		final Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(h2, Connection.class);
	}

	/* Every method that takes SQL text as its first argument gets the translated text. */
	private static Object wrap(final Object target, final Class<?> type) {
		return Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (args != null && args.length > 0 && args[0] instanceof String
						&& (method.getName().startsWith("prepare") || method.getName().startsWith("execute") || method.getName().equals("addBatch")
								|| method.getName().equals("nativeSQL")))
					args[0] = translate((String) args[0]);
				Object result;
				try {
					result = method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (result instanceof CallableStatement)
					return wrap(result, CallableStatement.class);
				if (result instanceof PreparedStatement)
					return wrap(result, PreparedStatement.class);
				if (result instanceof Statement)
					return wrap(result, Statement.class);
				return result;
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
