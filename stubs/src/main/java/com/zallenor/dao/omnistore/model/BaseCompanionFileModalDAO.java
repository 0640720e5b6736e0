/* Stand-in for the maker's omnistore DAO library: finds, deletes and touches CompanionFileTable rows by original file id and type. */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.CompanionFileDAO;

public class BaseCompanionFileModalDAO {

	private static final BaseCompanionFileModalDAO self = new BaseCompanionFileModalDAO();

	private static final String UPDATE_LAST_ACCESS_TIME_STATE = "UPDATE CompanionFileTable SET LastAccessTime = CURRENT_TIMESTAMP, "
			+ "State = ? WHERE OrigFileId = ? AND Type = ?";

	public static BaseCompanionFileModalDAO getInstance() {
		return self;
	}

	/** The companion of the file with this type, or null. */
	public CompanionFileModal getCompanionFileByIdType(Connection conn, long fileId, String type) throws SQLException {
		return CompanionFileDAO.getCompanionFileByIdType(fileId, type, conn);
	}

	public int deleteCompanionFileByIdType(Connection conn, long origFileId, String type) throws SQLException {
		CompanionFileModal m = new CompanionFileModal();
		m.setOrigFileId(origFileId);
		m.setType(type);
		return CompanionFileDAO.deleteCompanionFileTable(m, conn);
	}

	/** Marks the companion as read now and sets its state; the number of rows changed. */
	public int updateCompanionFileLastAccessTimeStateByIdType(Connection conn, int state, long fileId, String type) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(UPDATE_LAST_ACCESS_TIME_STATE)) {
			ps.setInt(1, state);
			ps.setLong(2, fileId);
			ps.setString(3, type);
			return ps.executeUpdate();
		}
	}
}
