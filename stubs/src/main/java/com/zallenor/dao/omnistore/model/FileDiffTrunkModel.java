/*
 * Stand-in for the maker's omnistore DAO library: one row of FileDiffTrunk (an older version of a user file: its
 * size, storage paths and time), written with insert(Connection) and read back by BaseFileDiffTrunkModelDAO.
 */
package com.zallenor.dao.omnistore.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class FileDiffTrunkModel {

	private static final String INSERT = "INSERT INTO FileDiffTrunk (FileId, Version, TrunkFolderPath1, TrunkFolderPath2, "
			+ "FileSize, CreateTime, SID, ContributorAccount, PrivacyNorms, CSID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private long fileid;
	private int version;
	private String trunkFolderPath1;
	private String trunkFolderPath2;
	private long fileSize;
	private Timestamp createTime;
	private String SID;
	private Long contributorAccount;
	private int privacyNorms;
	private Long CSID;

	public FileDiffTrunkModel() {
	}

	/** Reads the version, paths, size, time and privacy norms of one FileDiffTrunk row. */
	FileDiffTrunkModel(ResultSet rs) throws SQLException {
		version = rs.getInt("Version");
		trunkFolderPath1 = rs.getString("TrunkFolderPath1");
		trunkFolderPath2 = rs.getString("TrunkFolderPath2");
		fileSize = rs.getLong("FileSize");
		createTime = rs.getTimestamp("CreateTime");
		privacyNorms = rs.getInt("PrivacyNorms");
	}

	/** Resets every field to its empty value. */
	public void makeClean() {
		fileid = 0;
		version = 0;
		trunkFolderPath1 = null;
		trunkFolderPath2 = null;
		fileSize = 0;
		createTime = null;
		SID = null;
		contributorAccount = null;
		privacyNorms = 0;
		CSID = null;
	}

	/** Inserts this version as a new FileDiffTrunk row; returns the row count. */
	public int insert(Connection conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(INSERT)) {
			int i = 0;
			ps.setLong(++i, fileid);
			ps.setInt(++i, version);
			ps.setString(++i, trunkFolderPath1);
			ps.setString(++i, trunkFolderPath2);
			ps.setLong(++i, fileSize);
			ps.setTimestamp(++i, createTime);
			ps.setString(++i, SID);
			if (contributorAccount == null)
				ps.setNull(++i, Types.BIGINT);
			else
				ps.setLong(++i, contributorAccount);
			ps.setInt(++i, privacyNorms);
			if (CSID == null)
				ps.setNull(++i, Types.BIGINT);
			else
				ps.setLong(++i, CSID);
			return ps.executeUpdate();
		}
	}

	public void setFileid(long fileid) {
		this.fileid = fileid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getTrunkFolderPath1() {
		return trunkFolderPath1;
	}

	public void setTrunkFolderPath1(String trunkFolderPath1) {
		this.trunkFolderPath1 = trunkFolderPath1;
	}

	public String getTrunkFolderPath2() {
		return trunkFolderPath2;
	}

	public void setTrunkFolderPath2(String trunkFolderPath2) {
		this.trunkFolderPath2 = trunkFolderPath2;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public void setSID(String SID) {
		this.SID = SID;
	}

	public void setContributorAccount(Long contributorAccount) {
		this.contributorAccount = contributorAccount;
	}

	public int getPrivacyNorms() {
		return privacyNorms;
	}

	public void setPrivacyNorms(int privacyNorms) {
		this.privacyNorms = privacyNorms;
	}

	public void setCSID(Long CSID) {
		this.CSID = CSID;
	}
}
