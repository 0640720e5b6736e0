/* Stand-in for the maker's omnistore DAO library (companion file model): one row of CompanionFileTable, a companion (converted video, resized photo, text ...) of a file, one per original file id and type. */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

public class CompanionFileModal {
	private static final String INSERT = "INSERT INTO CompanionFileTable (CompanionID, OrigFileId, Type, Location1, Location2, "
			+ "FileSize, State, IsOrigFile, Arguments, CreatedTime, LastAccessTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?)";

	private String companionID;
	private long origFileId;
	private String type;
	private String location1;
	private String location2;
	private long fileSize;
	private int state;
	private Timestamp lastAccessTime;
	private boolean isOrigFile;
	private String arguments;
	private String remark;
	private Timestamp createdTime;

	public void makeClean() {
		companionID = null;
		origFileId = 0;
		type = null;
		location1 = null;
		location2 = null;
		fileSize = 0;
		state = 0;
		lastAccessTime = null;
		isOrigFile = false;
		arguments = null;
		remark = null;
		createdTime = null;
	}

	/** Writes this companion as a new row (with a new CompanionID when it has none); the number of rows written. */
	public int insert(Connection conn) throws SQLException {
		if (companionID == null) {
			companionID = UUID.randomUUID().toString();
		}
		try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
			int i = 0;
			ps.setString(++i, companionID);
			ps.setLong(++i, origFileId);
			ps.setString(++i, type);
			ps.setString(++i, location1);
			ps.setString(++i, location2);
			ps.setLong(++i, fileSize);
			ps.setInt(++i, state);
			ps.setBoolean(++i, isOrigFile);
			ps.setString(++i, arguments);
			ps.setTimestamp(++i, lastAccessTime);
			return ps.executeUpdate();
		}
	}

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

	/** True when the companion is the original file itself (no copy in storage to delete). */
	public boolean getIsOrigFile() {
		return isOrigFile;
	}

	public void setIsOrigFile(boolean isOrigFile) {
		this.isOrigFile = isOrigFile;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}
}
