/*
 * Drives the running /webrelay context over HTTP and through Tomcat's own objects to check the
 * monitor, the access and performance logs, the session-expiry cleanup of SlotManager, servlet
 * failure handling, thread reuse and the trusted-site list. Some tests change shared state (the
 * omnistore pool, the trusted list, added servlets) and put it back in finally blocks, so later
 * tests see the usual setup.
 */
package net.obmevia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.WebRelayTestBase;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.logicalcobwebs.proxool.ConnectionPoolDefinitionIF;
import org.logicalcobwebs.proxool.ProxoolFacade;

/** Start-up, the monitor, the filters every request passes and the session listener. */
public class CoreTest extends WebRelayTestBase {

	@Test
	public void monitorAnswersOkWhileTheDatabaseAnswersAndFailsWithoutIt() throws Exception {
		Answer a = get("/monitortest/");
		assertEquals(200, a.status);
		assertEquals("ok", a.text());

		// The delegate properties are copied into a fresh Properties before the pool is removed,
		// so the same pool can be registered again from its complete URL afterwards.
		ConnectionPoolDefinitionIF pool = ProxoolFacade.getConnectionPoolDefinition("omnistore");
		Properties info = new Properties();
		info.putAll(pool.getDelegateProperties());
		ProxoolFacade.removeConnectionPool("omnistore");
		try {
			a = get("/monitortest/");
			assertEquals(200, a.status);
			// With no omnistore pool the monitor still answers 200, so only the body tells the
			// failure apart.
			assertEquals("DB connection was fail!", a.text());
		} finally {
			ProxoolFacade.registerConnectionPool(pool.getCompleteUrl(), info);
		}
		// Proves the re-registered pool serves again, so later tests still have a database.
		assertEquals("ok", get("/monitortest/").text());
	}

	@Test
	public void eachRequestLeavesAnAccessLogLineAndAPerformanceLogLine() throws Exception {
		get("/monitortest/?sid=1234", "X-Omni-Parameter", "c=client7");
		List<String> access = Files.readAllLines(new File("log/access.log").toPath(), StandardCharsets.UTF_8);
		String line = access.get(access.size() - 1);
		// The client id comes from c=client7 in the X-Omni-Parameter header and the session id
		// from ?sid=1234. The last line is read because earlier requests appended theirs above it.
		assertTrue(line, line.contains("|/webrelay/monitortest/|0||127.0.0.1|127.0.0.1|client7|"));
		assertTrue(line, line.contains("|1234|"));

		// Performance files are picked by the monitortest. prefix and the .plg suffix, and the
		// last one listed is read.
		File[] perf = new File("log/webrelay/performance").listFiles((d, n) -> n.startsWith("monitortest.") && n.endsWith(".plg"));
		assertTrue(perf.length > 0);
		String last = new String(Files.readAllBytes(perf[perf.length - 1].toPath()), StandardCharsets.UTF_8);
		assertTrue(last, last.contains(",/webrelay/monitortest/,"));
	}

	@Test
	public void anEndingSessionDropsItsMachinesDownloadSlot() throws Exception {
		Context ctx = (Context) tomcat().getHost().findChild("/webrelay");
		Session session = ctx.getManager().createSession(null);
		String machine = "machine-" + session.getId();
		session.getSession().setAttribute("machineid", machine);
		sql("INSERT INTO SlotManager (MachineId, SessionId) VALUES (?, ?)", machine, session.getId());
		// A second row for the same machine under another session must survive, which shows that
		// only the expiring session's row is dropped.
		sql("INSERT INTO SlotManager (MachineId, SessionId) VALUES (?, 'other')", machine);
		// expire() runs the session listeners in this thread, so the counts can be checked right
		// after it.
		session.expire();
		assertEquals(0L, query("SELECT COUNT(*) FROM SlotManager WHERE SessionId = ?", session.getId()));
		assertEquals(1L, query("SELECT COUNT(*) FROM SlotManager WHERE MachineId = ?", machine));
	}

	/**
	 * Adds /probe/, behind AccessLogFilter and PerformanceLogFilter only: it answers the token ValidateTokenFilter
	 * left on its thread, or fails with ?fail=1.
	 */
	private static synchronized void addProbe() {
		Context ctx = (Context) tomcat().getHost().findChild("/webrelay");
		// Returns when the probe already exists, so it is added once however many tests call this.
		if (ctx.findChild("probe") != null)
			return;
		Tomcat.addServlet(ctx, "probe", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
				if (req.getParameter("fail") != null)
					throw new ServletException("probe failed");
				// Prints the text null when the thread holds no token.
				rsp.getWriter().print(ValidateTokenFilter.getUserToken());
			}
		});
		ctx.addServletMappingDecoded("/probe/*", "probe");
	}

	@Test
	public void aFailingServletAnswersAnErrorAndStillLeavesItsAccessLogLine() throws Exception {
		addProbe();
		assertEquals(500, get("/probe/?fail=1").status);
		List<String> access = Files.readAllLines(new File("log/access.log").toPath(), StandardCharsets.UTF_8);
		String line = access.get(access.size() - 1);
		// The servlet's failure message is written inside [[[chain.doFilter() error:...]]] on the
		// request's own access line.
		assertTrue(line, line.contains("|/webrelay/probe/|") && line.contains("[[[chain.doFilter() error:probe failed]]]"));
	}

	@Test
	public void aServerThreadKeepsNoTokenFromAnEarlierRequest() throws Exception {
		addProbe();
		long account = newAccount();
		// Twenty token requests and then twenty probes make it likely that probes reuse server
		// threads that just served a token. Any token kept on such a thread would be printed
		// instead of null.
		for (int i = 0; i < 20; i++)
			get("/directdownload/tk" + account + "/?fi=0");
		for (int i = 0; i < 20; i++)
			assertEquals("null", get("/probe/").text());
	}

	@Test
	public void aTrustedEntryThatDoesNotParseLetsNobodyIn() throws Exception {
		List<String> trusted = FileRelayAPIConfig.TRUSTEDSITE_IP;
		String entry = trusted.get(0);
		// its start does not parse; 127.0.0.1 lies below its end
		trusted.set(0, "127.0.0.x-127.0.0.9");
		try {
			assertEquals(403, get("/selftest/").status);
		} finally {
			// The list is shared configuration, so the first entry is put back even when the
			// assertion fails.
			trusted.set(0, entry);
		}
		assertEquals(200, get("/selftest/").status);
	}
}
