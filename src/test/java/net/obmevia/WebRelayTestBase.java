/*
 * Shared base that starts one embedded Tomcat for all test classes and gives them an HTTP client
 * plus direct database and storage access. startWebapp runs before every class, but only the first
 * call starts the server, which then stays up for the rest of the run. Test data is built the way
 * the service would leave it: newAccount writes the account, token, package and quota rows, and
 * storeFile writes two storage copies and a file row. sql and query each open and close their own
 * connection from ConnectionUtil, so they also use any factory a test swaps in.
 */
package net.obmevia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obmevia.dao.omnistore.ConnectionUtil;

import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.utils.crypto.AESCipher;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.BeforeClass;

/**
 * Starts the webapp once per test run in an embedded Tomcat 9, on src/main/webapp with its web.xml at /webrelay, with
 * the same settings as the start (system properties from the pom), and sends it HTTP requests as a caller does.
 */
public abstract class WebRelayTestBase {
	/**
	 * Built from the same http.port property as the connector, so both default to 8080 together.
	 */
	protected static final String BASE = "http://127.0.0.1:" + System.getProperty("http.port", "8080") + "/webrelay";
	private static Tomcat tomcat;

	@BeforeClass
	public static synchronized void startWebapp() throws Exception {
		// Returns early when a later test class runs its @BeforeClass; synchronized stops two
		// classes from both getting past this null check.
		if (tomcat != null)
			return;
		tomcat = new Tomcat();
		String basedir = System.getProperty("basedir", ".");
		tomcat.setBaseDir(new File(basedir, "target/tomcat").getAbsolutePath());
		tomcat.setPort(Integer.parseInt(System.getProperty("http.port", "8080")));
		// getConnector creates the default connector, which the server needs in order to listen on
		// the port.
		tomcat.getConnector();
		// Leaves out Tomcat's default web.xml, so only the webapp's own descriptor is applied.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		// Mounts src/main/webapp at /webrelay; the next line turns off scanning of class path
		// jars, so test dependencies are not searched for annotations or web fragments.
		Context ctx = tomcat.addWebapp("/webrelay", new File(basedir, "src/main/webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
	}

	protected static Tomcat tomcat() {
		return tomcat;
	}

	/** An HTTP answer: status, headers and body. */
	public static class Answer {
		public int status;
		public Map<String, List<String>> headers;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			// Returns the first value of a header, or null when the header is absent.
			return headers.get(name) == null ? null : headers.get(name).get(0);
		}
	}

	/** Sends a request; headers come as name, value pairs; body may be null. */
	protected static Answer send(String method, String path, byte[] body, String... headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
		// Redirects are not followed, so a test sees the 3xx status itself.
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(method);
		// Reads headers in pairs; a trailing name without a value is ignored because i + 1 must
		// stay below the length.
		for (int i = 0; i + 1 < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		Answer a = new Answer();
		a.status = con.getResponseCode();
		a.headers = con.getHeaderFields();
		// For status 400 and above the body comes from the error stream, since getInputStream
		// throws for those codes; that stream can be null when there is no body, which leaves an
		// empty body.
		InputStream in = a.status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] b = new byte[8192];
			// Stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
		}
		a.body = buf.toByteArray();
		return a;
	}

	protected static Answer get(String path, String... headers) throws IOException {
		return send("GET", path, null, headers);
	}

	/**
	 * Seeds ids from the clock so each run starts at a different account: the milliseconds modulo
	 * 10^8, times 100. For example, 1234567890123 ms gives 6789012300, so the first account is
	 * 6789012301.
	 */
	private static long lastAccount = System.currentTimeMillis() % 100000000L * 100;

	/**
	 * Puts a new account into omnistore, as the sign-in service would: its AccountInfo row, a token, package 1
	 * (1 GiB capacity, 10 MB max file size) and an empty quota row. Returns the account; its token is "tk" + account.
	 */
	protected static synchronized long newAccount() throws Exception {
		// The pre-increment runs under the class lock, so concurrent callers never get the same
		// id.
		long account = ++lastAccount;
		// MERGE keeps a single package row no matter how many accounts are created, while the
		// inserts after it each need a fresh account.
		sql("MERGE INTO Package (PackageId, PackageDisplay, PackageCapacity, MaxFileSize) KEY (PackageId) VALUES (1, 'test', 1073741824, 10)");
		sql("INSERT INTO AccountInfo (Account, UserId) VALUES (?, ?)", account, "user" + account);
		sql("INSERT INTO TokenTable (Token, Account) VALUES (?, ?)", "tk" + account, account);
		sql("INSERT INTO UserServiceQuota (Account, PackageId) VALUES (?, 1)", account);
		sql("INSERT INTO UserQuotaTable (Account, UsedQuota, State) VALUES (?, 0, 0)", account);
		return account;
	}

	/** Runs one SQL statement on omnistore with the given parameters. */
	protected static int sql(String sql, Object... params) throws Exception {
		// A new connection for each statement, closed in finally even when the statement throws.
		Connection conn = ConnectionUtil.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** The first column of the first row of a query on omnistore, or null. */
	protected static Object query(String sql, Object... params) throws Exception {
		Connection conn = ConnectionUtil.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read; extra rows are ignored, and no rows
			// gives null.
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			conn.close();
		}
	}

	/** Writes both storage copies of a file named so under the storage root; returns its two locations. */
	protected static String[] storeBytes(String name, byte[] data) throws Exception {
		// Backslash paths on drives 1$ and 2$, which AmberOSUtils.toStorageFile turns into the
		// local files written below.
		String[] loc = { "\\\\storage\\1$\\relay1\\" + name, "\\\\storage\\2$\\relay1\\" + name };
		for (String l : loc) {
			File f = AmberOSUtils.toStorageFile(l);
			// Creates missing parent folders so the first write into a drive folder succeeds.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data);
		}
		return loc;
	}

	/** Stores the bytes as a file of the account in the folder, as an upload leaves it; returns its file id. */
	protected static long storeFile(long account, long parent, String name, byte[] data) throws Exception {
		// A random UUID name keeps the storage paths unique, which the lookup by Location1 below
		// relies on.
		String[] loc = storeBytes(UUID.randomUUID().toString(), data);
		// Display is the Base64 of the UTF-8 name, e.g. a.txt gives YS50eHQ=. The extension is the
		// text after the last dot, or the whole name when there is no dot, since lastIndexOf then
		// gives -1.
		sql("INSERT INTO UserFileTable (Account, Parent, RawFileName, Display, FileExtension, FileSize, Location1, Location2) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", account, parent, name, Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)),
				name.substring(name.lastIndexOf('.') + 1), (long) data.length, loc[0], loc[1]);
		return ((Number) query("SELECT FileId FROM UserFileTable WHERE Location1 = ?", loc[0])).longValue();
	}

	/** Request parameters as clients put them in the path: AES-encrypted, then URL-safe Base64. */
	protected static String aes(String params) throws Exception {
		// Encrypts the UTF-8 bytes with a cipher keyed by the bytes of the fixed key string. The
		// URL-safe alphabet then uses - and _ in place of + and /, so the result can sit in a
		// path.
		byte[] b = AESCipher.getInstance("AES_KEY_16_BYTES".getBytes()).encrypt(params.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().encodeToString(b);
	}
}
