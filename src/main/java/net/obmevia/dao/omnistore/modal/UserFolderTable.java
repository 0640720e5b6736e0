package net.obmevia.dao.omnistore.modal;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of UserFolderTable. Parent is kept as text, as callers compare it with id strings.
 */
public class UserFolderTable {
	private long account;
	private String parent;
	private short isbakfolder;
	private Long rootFolderId;
	private String rawfoldername;

	/**
	 * Reads the current row: Account, Parent, IsBackupFolder, RootFolderId (null stays null) and
	 * RawFolderName.
	 */
	public UserFolderTable(ResultSet rs) throws SQLException {
		this.account = rs.getLong("Account");
		this.parent = rs.getString("Parent");
		this.isbakfolder = rs.getShort("IsBackupFolder");
		this.rootFolderId = rs.getObject("RootFolderId", Long.class);
		this.rawfoldername = rs.getString("RawFolderName");
	}

	public long getAccount() {
		return account;
	}

	public String getParent() {
		return parent;
	}

	public short getIsbakfolder() {
		return isbakfolder;
	}

	public Long getRootFolderId() {
		return rootFolderId;
	}

	public String getRawfoldername() {
		return rawfoldername;
	}
}
