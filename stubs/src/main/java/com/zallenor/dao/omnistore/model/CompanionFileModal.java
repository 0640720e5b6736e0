/* Stand-in for the maker's omnistore DAO library (companion file model): one row of CompanionFileTable, a companion (converted video, resized photo, text ...) of a file, one per original file id and type. */
package com.zallenor.dao.omnistore.model;

import java.sql.Timestamp;

public class CompanionFileModal {
	private String companionID;
	private long origFileId;
	private String type;
	private String location1;
	private String location2;
	private long fileSize;
	private int state;
	private Timestamp lastAccessTime;

	public String getCompanionID() {
		return companionID;
	}

	public void setCompanionID(String companionID) {
		this.companionID = companionID;
	}

	public long getOrigFileId() {
		return origFileId;
	}

	public void setOrigFileId(long origFileId) {
		this.origFileId = origFileId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/** 0 = ready; 10 = waiting for the convert job, 20 = job handed to the job relay. */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Timestamp getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Timestamp lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
}
