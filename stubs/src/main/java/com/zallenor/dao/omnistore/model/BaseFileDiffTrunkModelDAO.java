/* Stand-in for the maker's omnistore DAO library: reads FileDiffTrunk rows (older versions of a user file). */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class BaseFileDiffTrunkModelDAO {

	private static final BaseFileDiffTrunkModelDAO self = new BaseFileDiffTrunkModelDAO();

	private static final String FIND_BY_FILEID_AND_VERSION = "SELECT Version, TrunkFolderPath1, TrunkFolderPath2, "
			+ "FileSize, CreateTime, PrivacyNorms FROM FileDiffTrunk "
			+ "WHERE FileId = ? AND Version = ?";

	public static BaseFileDiffTrunkModelDAO getInstance() {
		return self;
	}

	/** The rows kept for that version of the file; an empty list when there is none. */
	public ArrayList<FileDiffTrunkModel> findByFileidAndVersion(Connection conn, long fileId, int version) throws SQLException {
		ArrayList<FileDiffTrunkModel> list = new ArrayList<FileDiffTrunkModel>();
		try (PreparedStatement ps = conn.prepareStatement(FIND_BY_FILEID_AND_VERSION)) {
			ps.setLong(1, fileId);
			ps.setInt(2, version);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					list.add(new FileDiffTrunkModel(rs));
			}
		}
		return list;
	}
}
