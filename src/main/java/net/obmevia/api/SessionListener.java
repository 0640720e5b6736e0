/*
 * Listens for HTTP sessions ending and frees the download slot held by the ending session. It
 * reads the "machineid" session attribute and, when that is present and non-empty, asks
 * SlotManagerDAO to drop the slot for that machine and session ID.
 */
package net.obmevia.api;

import java.sql.SQLException;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import net.obmevia.dao.omnistore.SlotManagerDAO;

import org.apache.log4j.Logger;

public class SessionListener implements HttpSessionListener {

	private static Logger logger = Logger.getLogger(SessionListener.class);

	public void sessionCreated(HttpSessionEvent se) {
		logger.debug("sessionCreate");
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		String sessionid = se.getSession().getId();
		String machineid = null;

		logger.debug("sessionDestoryed");

		// The attribute is read as its toString form, so any object type stored there is accepted.
		if (se.getSession().getAttribute("machineid") != null) {
			machineid = se.getSession().getAttribute("machineid").toString();
		}

		StringBuilder logStr = new StringBuilder();
		logStr.append("MachineId = ");
		logStr.append(machineid);
		logStr.append("  SessionId = ");
		logStr.append(sessionid);
		logger.debug(logStr.toString());

		// When there is no machine ID, no slot is dropped and only the debug line above is
		// written.
		if (machineid != null && machineid.length() > 0) {
			logger.debug("Preparing to drop download slot");
			try {
				SlotManagerDAO.dropSlot(machineid,sessionid);

				logger.debug("Drop download slot successful");
			} catch (SQLException e) {
				// A failed drop is logged as a warning and not rethrown, so the session still ends
				// normally.
				logger.warn("Drop Slot Data Fail : " + e.getMessage());
			}
		}
	}

}
