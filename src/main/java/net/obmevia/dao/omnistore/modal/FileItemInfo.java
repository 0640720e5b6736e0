/*
 * Resolves a download target to its file id, owner, name, size and infection flag. setVersion must
 * come before setFID or setSharecode, because setFID reads the version to choose between the
 * file's own size and the size of a stored older version. setSharecode maps a share code to an
 * entry id and hands it to setFID. setFID fetches the file row and writes the fields only after
 * every check passes.
 */
package net.obmevia.dao.omnistore.modal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.FileDiffTrunkDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The file a share-relay download is for: set the version first, then the file id or the share
 * code, and the object fills itself from the database. It stays empty (file id and account 0)
 * when the file, or that version of it, is not there.
 */
public class FileItemInfo {
	/**
	 * IsFolder = 0 leaves folder shares out, and a NULL ExpiredTime counts as never expiring.
	 */
	private static final String SELECT_SHARED_FILE = "SELECT s.EntryId FROM FsEntryShareCode s "
			+ "INNER JOIN DataAccess2FsEntry d ON d.EntryId = s.EntryId AND d.IsFolder = 0 "
			+ "WHERE s.ShareCode = ? AND (d.ExpiredTime IS NULL OR d.ExpiredTime > CURRENT_TIMESTAMP)";

	private int version;
	private long fileid;
	private long account;
	private String display;
	private long filesize;
	private String isinfected;

	/** 0 (or anything not a number) is the current version. */
	public void setVersion(String version) {
		this.version = NumberUtils.toInt(version, 0);
	}

	/** Fills this from the file that a live share with this code shares. */
	public void setSharecode(String sharecode) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_SHARED_FILE)) {
			stmt.setString(1, sharecode);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					// Only the first match is used; with no match this object is left unchanged.
					setFID(rs.getString(1));
				}
			}
		}
	}

	/**
	 * Fills this from the file's row unless it is deleted. The display is the file's name and the
	 * size that of the version set before.
	 */
	public void setFID(String fid) throws SQLException {
		// A fid that is not a number becomes -1 for the lookup.
		UserFileTable file = UserFileTableDAO.GetUserFileByFileId(NumberUtils.toLong(fid, -1));
		if (file == null || file.getIsdeleted() != 0) {
			return;
		}
		long size = file.getFilesize();
		// Example: the file is at version 5 with 1000 bytes. Version 0 or 5 keeps 1000, while
		// version 3 takes the size stored in trunk 3, and a missing trunk 3 leaves everything
		// unset.
		if (version != 0 && version != file.getVersion()) {
			FileDiffTrunk trunk = FileDiffTrunkDAO.getFileDiffTrunkByVersion(file.getFileid(), version);
			if (trunk == null) {
				return;
			}
			size = trunk.getFileSize();
		}
		// All fields are written together only here, so a failed lookup never leaves a mix of old
		// and new values.
		this.fileid = file.getFileid();
		this.account = file.getAccount();
		this.display = file.getRawfilename();
		this.filesize = size;
		this.isinfected = String.valueOf(file.getIsinfected());
	}

	public long getFileid() {
		return fileid;
	}

	public long getAccount() {
		return account;
	}

	public String getDisplay() {
		return display;
	}

	public long getFilesize() {
		return filesize;
	}

	/** "0" for a clean file. */
	public String getIsinfected() {
		return isinfected;
	}
}
