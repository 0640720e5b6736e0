/*
 * Mutable holder for one pending upload, filled field by field through setters rather than a
 * constructor, so a field never set stays null, or 0 for the two int flags. isEncrypted and
 * isBackup are kept as the row's integers, not turned into booleans. location and orgLocation are
 * lists, unlike the fixed location1 and location2 pair of UserFileTable, and any consistency
 * between them, the checksum fields and the size is left to the callers that fill and read the
 * object.
 */
package net.obmevia.dao.omnistore.modal;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * One row of UploadTransaction: an upload between InitBinaryUpload and FinishBinaryUpload.
 * Location and OrgLocation hold up to two storage paths each.
 */
public class UploadTransaction {
	private String transactionId;
	/**
	 * Boxed, so an id that was never set reads as null rather than 0; the same holds for parent,
	 * fileSize, uploaderAccount and syncFolderId.
	 */
	private Long fileId;
	private Long parent;
	private String fileDisplay;
	private String checksum;
	private String checksumGen;
	private Long fileSize;
	/**
	 * Plain int, so an unset flag reads 0 and cannot be told apart from an explicit 0.
	 */
	private int isEncrypted;
	private int isBackup;
	private String attribute;
	private ArrayList<String> location;
	private ArrayList<String> orgLocation;
	private String pairId;
	/**
	 * A java.sql.Timestamp, whereas UserFileTable keeps its time as a java.util.Date.
	 */
	private Timestamp time;
	private Long uploaderAccount;
	private Long syncFolderId;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public String getFileDisplay() {
		return fileDisplay;
	}

	public void setFileDisplay(String fileDisplay) {
		this.fileDisplay = fileDisplay;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getChecksumGen() {
		return checksumGen;
	}

	public void setChecksumGen(String checksumGen) {
		this.checksumGen = checksumGen;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public int getIsEncrypted() {
		return isEncrypted;
	}

	public void setIsEncrypted(int isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public int getIsBackup() {
		return isBackup;
	}

	public void setIsBackup(int isBackup) {
		this.isBackup = isBackup;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public ArrayList<String> getLocation() {
		return location;
	}

	/**
	 * Stores the caller's list object itself, so the caller and this holder share it, and later
	 * additions by either side are seen by both.
	 */
	public void setLocation(ArrayList<String> location) {
		this.location = location;
	}

	public ArrayList<String> getOrgLocation() {
		return orgLocation;
	}

	/**
	 * Same sharing as setLocation: the list passed in is kept, not copied.
	 */
	public void setOrgLocation(ArrayList<String> orgLocation) {
		this.orgLocation = orgLocation;
	}

	public String getPairId() {
		return pairId;
	}

	public void setPairId(String pairId) {
		this.pairId = pairId;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public Long getUploaderAccount() {
		return uploaderAccount;
	}

	public void setUploaderAccount(Long uploaderAccount) {
		this.uploaderAccount = uploaderAccount;
	}

	public Long getSyncFolderId() {
		return syncFolderId;
	}

	public void setSyncFolderId(Long syncFolderId) {
		this.syncFolderId = syncFolderId;
	}
}
