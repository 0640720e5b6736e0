/*
 * Read-only folder row built straight from a JDBC ResultSet that is already on a row. The
 * constructor reads each column by name, and there are no setters. Flag columns are kept as
 * shorts. The FolderId column is not read, so the object does not carry its own id.
 */
package net.obmevia.dao.omnistore.modal;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One row of UserFolderTable. Parent is kept as text, as callers compare it with id strings.
 */
public class UserFolderTable {
	private long account;
	private String parent;
	private short isbakfolder;
	private Long rootFolderId;
	private String rawfoldername;
	private String display;
	private String attribute;
	private short issharing;
	private short isencrypted;
	private Date time;
	private short isorideleted;
	private short ishidden;
	private short isdeleted;
	private long treeSize;

	/**
	 * Reads the current row: Account, Parent, Display, Attribute, IsSharing, IsEncrypted, Time,
	 * IsBackupFolder, IsOrigDeleted, RawFolderName, IsHidden, IsDeleted, TreeSize and RootFolderId
	 * (null stays null).
	 */
	public UserFolderTable(ResultSet rs) throws SQLException {
		this.account = rs.getLong("Account");
		this.parent = rs.getString("Parent");
		// getShort returns 0 for SQL NULL, so an unset flag reads the same as a stored 0; this
		// holds for every short flag below.
		this.isbakfolder = rs.getShort("IsBackupFolder");
		// getObject with Long.class keeps NULL as null, where getLong would have turned it into 0.
		this.rootFolderId = rs.getObject("RootFolderId", Long.class);
		this.rawfoldername = rs.getString("RawFolderName");
		this.display = rs.getString("Display");
		this.attribute = rs.getString("Attribute");
		this.issharing = rs.getShort("IsSharing");
		this.isencrypted = rs.getShort("IsEncrypted");
		// A Timestamp is a Date subclass, so it goes into the Date field unchanged.
		this.time = rs.getTimestamp("Time");
		this.isorideleted = rs.getShort("IsOrigDeleted");
		this.ishidden = rs.getShort("IsHidden");
		this.isdeleted = rs.getShort("IsDeleted");
		// getLong gives 0 when TreeSize is NULL.
		this.treeSize = rs.getLong("TreeSize");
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

	public String getDisplay() {
		return display;
	}

	public String getAttribute() {
		return attribute;
	}

	public short getIssharing() {
		return issharing;
	}

	public short getIsencrypted() {
		return isencrypted;
	}

	public Date getTime() {
		return time;
	}

	public short getIsorideleted() {
		return isorideleted;
	}

	public short getIshidden() {
		return ishidden;
	}

	public short getIsdeleted() {
		return isdeleted;
	}

	public long getTreeSize() {
		return treeSize;
	}
}
