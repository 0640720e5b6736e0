/*
 * Read-only record of one lost file, set once by the constructor, carrying its parent, size,
 * checksum, its two storage paths and its backup and encryption flags as well as its recovery
 * status.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * One row of UserLostFiles: a file whose content was lost, waiting for a client to upload it again.
 */
public class UserLostFiles {
	private Long fileId;
	private Long parent;
	private String checksum;
	private Long fileSize;
	private String location1;
	private String location2;
	/**
	 * Booleans here, where UserFileTable keeps the same facts as int columns, so the mapping from
	 * 0 and 1 happens wherever this object is built.
	 */
	private boolean backupFile;
	private boolean encrypted;
	private int recovered;

	public UserLostFiles(Long fileId, Long parent, String checksum, Long fileSize, String location1, String location2,
			boolean backupFile, boolean encrypted, int recovered) {
		this.fileId = fileId;
		this.parent = parent;
		this.checksum = checksum;
		this.fileSize = fileSize;
		this.location1 = location1;
		this.location2 = location2;
		this.backupFile = backupFile;
		this.encrypted = encrypted;
		this.recovered = recovered;
	}

	public Long getFileId() {
		return fileId;
	}

	public Long getParent() {
		return parent;
	}

	public String getChecksum() {
		return checksum;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public String getLocation1() {
		return location1;
	}

	public String getLocation2() {
		return location2;
	}

	public boolean isBackupFile() {
		return backupFile;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * The IsRecovered status: 0 lost, 1 recovered, other values set by the relay (3 = changed since).
	 */
	public int isRecovered() {
		return recovered;
	}
}
