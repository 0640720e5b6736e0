/*
 * Records and looks up the link between an original file and one of its resized photos; the photo
 * is itself a row in UserFileTable. InsertSubsidiaryPhoto writes the link row.
 * getSubsidiaryPhotoByFileIdSizeId finds the photo's FileId for an original and size type, then
 * loads that file's full row through UserFileTableDAO on the same connection.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.modal.UserFileTable;

/**
 * SubsidiaryPhotoFile: links a resized photo (a file of its own, in the owner's hidden "_thumbnails"
 * folder) to its original file, one photo per original and size type.
 */
public class SubsidiaryPhotoFileDAO {
	private static final String INSERT = "INSERT INTO SubsidiaryPhotoFile (FileId, OrigFileId, SizeType) VALUES (?, ?, ?)";
	private static final String SELECT_PHOTO_ID = "SELECT FileId FROM SubsidiaryPhotoFile WHERE OrigFileId = ? AND SizeType = ?";
	/** SQL state of a duplicate key. */
	private static final String DUPLICATE_KEY = "23505";

	/**
	 * Links the photo to the original. When the original has a photo of that size type already, the
	 * SQLException says "PRIMARY KEY", as SQL Server's does.
	 */
	public static boolean InsertSubsidiaryPhoto(long photoFileId, long origFileId, int sizeType) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(INSERT)) {
			stmt.setLong(1, photoFileId);
			stmt.setLong(2, origFileId);
			stmt.setInt(3, sizeType);
			return stmt.executeUpdate() > 0;
		} catch (SQLException e) {
			// Only a duplicate-key state is rewrapped. The SQL state is kept and the driver's
			// exception is chained as the cause, so callers can test either the message or
			// getSQLState. Any other failure is rethrown unchanged.
			if (DUPLICATE_KEY.equals(e.getSQLState())) {
				throw new SQLException("Violation of PRIMARY KEY constraint of SubsidiaryPhotoFile: " + e.getMessage(), e.getSQLState(), e);
			}
			throw e;
		}
	}

	/**
	 * The photo of the original with that size type, or null.
	 */
	public static UserFileTable getSubsidiaryPhotoByFileIdSizeId(long origFileId, int sizeType) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_PHOTO_ID)) {
			stmt.setLong(1, origFileId);
			stmt.setInt(2, sizeType);
			try (ResultSet rs = stmt.executeQuery()) {
				// The second lookup reuses this connection. If the linked FileId has no
				// UserFileTable row, the result is null as well.
				return rs.next() ? UserFileTableDAO.GetUserFileByFileId(rs.getLong(1), conn) : null;
			}
		}
	}
}
