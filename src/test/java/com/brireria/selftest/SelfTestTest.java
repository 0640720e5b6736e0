package com.brireria.selftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import net.obmevia.WebRelayTestBase;
import net.obmevia.dao.omnistore.ConnectionUtil;

import com.zallenor.utils.jdbc.ConnectionFactory;

import org.junit.Test;

/**
 * GET /selftest/ runs the six checks of the "webrelay" self-test: database, validate token, crossdomain, config,
 * access metadata, access amos. The answer names the first failing check (its step, name and message) or, when
 * every check passed or was skipped, the manager with step 6 and "ok".
 */
public class SelfTestTest extends WebRelayTestBase {
	private static final String GOOD = "?crossdomain=127.0.0.1&virus_scan_enable=true";

	/**
	 * Asserts status 200 even when a check fails, since failure is reported only in the body.
	 */
	private static String selftest(String query) throws Exception {
		Answer a = get("/selftest/" + query);
		assertEquals(200, a.status);
		return a.text();
	}

	/**
	 * Builds the exact expected body, so field order and spacing must match the servlet's output
	 * character for character, e.g. result(6, "webrelay", "ok") gives
	 * {"name":"webrelay","checkstep":6,"message":"ok"}.
	 */
	private static String result(int step, String name, String message) {
		return "{\"name\":\"" + name + "\",\"checkstep\":" + step + ",\"message\":\"" + message + "\"}";
	}

	private static long standInRequests() throws Exception {
		File log = new File(System.getProperty("basedir", "."), "target/run/log/access.log");
		return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
				.filter(l -> l.contains("|/webrelay/standin/|")).count();
	}

	@Test
	public void allSixChecksPassWithTheConfiguredValues() throws Exception {
		long before = standInRequests();
		assertEquals(result(6, "webrelay", "ok"), selftest(GOOD));
		// the amos check asked the metadata server for its drives and their amos server for its version
		assertEquals(before + 2, standInRequests());
	}

	@Test
	public void aSkippedCheckIsPassedOverAndTheFirstFailingCheckStopsTheRun() throws Exception {
		// crossdomain absent: skipped, and the later checks still run
		assertEquals(result(6, "webrelay", "ok"), selftest(""));
		// An explicit value is compared and fails step 4; the expected value is echoed back as
		// sent, in upper case.
		assertEquals(result(4, "checkConfig", "virus_scan_enable not match config = true expected = FALSE"),
				selftest("?virus_scan_enable=FALSE"));
		// a wrong crossdomain stops the run before the config check and the server checks
		long before = standInRequests();
		assertEquals(result(3, "CheckCrossdomain", "expected crossdomain 127.0.0.2 is not equals actual crossdomain 127.0.0.1"),
				selftest("?crossdomain=127.0.0.2&virus_scan_enable=false"));
		assertEquals(before, standInRequests());
	}

	@Test
	public void theDatabaseCheckFailsWhileOmnistoreIsDown() throws Exception {
		// Replaces the shared factory so every connection throws. Resetting it to null in finally
		// restores the default, which the last call confirms by passing again.
		ConnectionUtil.setConnectionFactory(new ConnectionFactory() {
			@Override
			public Connection getConnection() throws SQLException {
				throw new SQLException("omnistore is down");
			}
		});
		try {
			assertEquals(result(1, "CheckDBConnection", "fail DB connection omnistore is down"), selftest(GOOD));
		} finally {
			ConnectionUtil.setConnectionFactory(null);
		}
		assertEquals(result(6, "webrelay", "ok"), selftest(GOOD));
	}

	@Test
	public void theTokenCheckFailsWhenTheGatewayAcceptsErrortoken() throws Exception {
		long account = newAccount();
		// Gives the token errortoken a real account, so validating that token succeeds, which this
		// check counts as failure.
		sql("UPDATE TokenTable SET Token = 'errortoken' WHERE Account = ?", account);
		try {
			// The expected message keeps its trailing space.
			assertEquals(result(2, "CheckValidateToken", "failCheck Validate Token "), selftest(GOOD));
		} finally {
			// Removing the row restores the state in which the token check passes for the other
			// tests.
			sql("DELETE FROM TokenTable WHERE Account = ?", account);
		}
	}

	@Test
	public void aCheckThatThrowsFailsAtItsStep() throws Exception {
		// the metadata check allocates a file on the storage pair; drive 1 is made unusable
		File drive = new File(System.getProperty("amos.storage.root"), "storage/1$");
		File aside = new File(drive.getPath() + ".aside");
		drive.mkdirs();
		// Moves the real drive folder aside so its contents survive the test.
		assertTrue(drive.renameTo(aside));
		try {
			// An ordinary file then takes the folder's path, so the path exists but is not a
			// usable directory.
			assertTrue(drive.createNewFile());
			String text = selftest(GOOD);
			// Only the prefix and one fragment are checked, because the rest of the message is not
			// fixed by this test.
			assertTrue(text, text.startsWith("{\"name\":\"CheckAcessMetadata\",\"checkstep\":5,\"message\":\"fail "));
			assertTrue(text, text.contains("is not available"));
		} finally {
			// Deletes the plain file first, since renameTo cannot move the folder onto a path that
			// is still taken.
			drive.delete();
			aside.renameTo(drive);
		}
	}
}
