/*
 * A servlet that checks the database by asking it for the system time. It writes "ok" when a time
 * comes back, and a failure message when the result is null or an SQLException is thrown. Because
 * it overrides service, it answers every HTTP method.
 */
package net.obmevia.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.dao.omnistore.SyncTimeDAO;

import org.apache.log4j.Logger;

public class MonitorTest extends HttpServlet {
	private static Logger log = Logger.getLogger(MonitorTest.class);

	protected void service(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		String Msg = null;

		try {
			if (SyncTimeDAO.getSystemtime() == null) {
				Msg = "DB connection was fail!";
				log.error("DB connection was fail!");
			} else {
				Msg = "ok";
				log.debug(Msg);
			}
		} catch (SQLException e) {
			Msg = "DB connection was fail!";
			log.error(Msg, e);
		}
		// Msg is always set by now, since every branch above assigns it.
		PrintWriter message = resp.getWriter();
		message.write(Msg);
		message.flush();
	}
}
