/*
 * Mutable holder for one ChecksumTable row, filled through setters, with no checks on the values.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * One row of ChecksumTable: a stored content, shared by every file with the same checksum, size
 * and storage type.
 */
public class ChecksumTable {
	/**
	 * Boxed, so it stays null until set.
	 */
	private Long CSID;
	private String checksum;
	private long fileSize;
	/**
	 * Integer, so a missing storage type stays null, unlike fileSize and infected, which default
	 * to 0 and false.
	 */
	private Integer storageType;
	private String location1;
	private String location2;
	private boolean infected;

	public Long getCSID() {
		return CSID;
	}

	public void setCSID(Long CSID) {
		this.CSID = CSID;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Integer getStorageType() {
		return storageType;
	}

	public void setStorageType(Integer storageType) {
		this.storageType = storageType;
	}

	public String getLocation1() {
		return location1;
	}

	public void setLocation1(String location1) {
		this.location1 = location1;
	}

	public String getLocation2() {
		return location2;
	}

	public void setLocation2(String location2) {
		this.location2 = location2;
	}

	public boolean isInfected() {
		return infected;
	}

	public void setInfected(boolean infected) {
		this.infected = infected;
	}
}
