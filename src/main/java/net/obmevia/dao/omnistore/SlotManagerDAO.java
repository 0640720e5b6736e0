/*
 * Deletes a session's slot rows on a fresh connection that is closed afterwards.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Download slots held per machine and session in SlotManager.
 */
public class SlotManagerDAO {
	private static final String DROP_SLOT = "DELETE FROM SlotManager WHERE MachineId = ? AND SessionId = ?";

	/**
	 * Frees every slot of the session; returns how many were held.
	 */
	public static int dropSlot(String machineId, String sessionId) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(DROP_SLOT)) {
			stmt.setString(1, machineId);
			stmt.setString(2, sessionId);
			// Returns 0 when the session held no slots; an unknown machine or session raises no
			// error.
			return stmt.executeUpdate();
		}
	}
}
