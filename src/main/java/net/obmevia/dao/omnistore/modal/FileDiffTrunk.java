/*
 * Record of one stored version, set once through the constructor and exposed only through getters.
 * FileItemInfo.setFID uses its fileSize as the download size when a version other than the current
 * one is asked for.
 */
package net.obmevia.dao.omnistore.modal;

import java.util.Date;

/**
 * One older version of a file. A folder path ending with "\" holds diff trunks rather than a
 * plain copy.
 */
public class FileDiffTrunk {
	private int version;
	private String folderPath1;
	private String folderPath2;
	private long fileSize;
	private Date createTime;

	public FileDiffTrunk(int version, String folderPath1, String folderPath2, long fileSize, Date createTime) {
		this.version = version;
		this.folderPath1 = folderPath1;
		this.folderPath2 = folderPath2;
		this.fileSize = fileSize;
		this.createTime = createTime;
	}

	public int getVersion() {
		return version;
	}

	public String getFolderPath1() {
		return folderPath1;
	}

	public String getFolderPath2() {
		return folderPath2;
	}

	public long getFileSize() {
		return fileSize;
	}

	public Date getCreateTime() {
		return createTime;
	}
}
