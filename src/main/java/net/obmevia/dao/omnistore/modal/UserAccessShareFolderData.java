/*
 * Holds one shared folder a user can access: owner id, folder id, raw name, expiry time, quota and
 * tree size. All six are set in a single constructor and exposed only through getters, with no
 * setters to change them later.
 */
package net.obmevia.dao.omnistore.modal;

import java.sql.Timestamp;

public class UserAccessShareFolderData {
	private String owneruserId;
	/**
	 * Boxed Long, so a missing folder id is null; unboxing it to a long would throw
	 * NullPointerException.
	 */
	private Long folderId;
	private String rawFolderName;
	private Timestamp expiredTime;
	private Double folderQuota;
	private Double treeSize;
	
	public UserAccessShareFolderData(String owneruserId, Long folderId,
			String rawFolderName, Timestamp expiredTime, Double folderQuota,
			Double treeSize) {
		super();
		this.owneruserId = owneruserId;
		this.folderId = folderId;
		this.rawFolderName = rawFolderName;
		this.expiredTime = expiredTime;
		this.folderQuota = folderQuota;
		this.treeSize = treeSize;
	}
	public String getOwneruserId() {
		return owneruserId;
	}
	public Long getFolderId() {
		return folderId;
	}
	public String getRawFolderName() {
		return rawFolderName;
	}
	public Timestamp getExpiredTime() {
		return expiredTime;
	}
	public Double getFolderQuota() {
		return folderQuota;
	}
	public Double getTreeSize() {
		return treeSize;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Produces one field per line, each behind a newline and two tabs, with null values
		// printed as the text null.
		builder.append("UserAccessShareFolderData [ \n\t\towneruserId=");
		builder.append(owneruserId);
		builder.append(", \n\t\tfolderId=");
		builder.append(folderId);
		builder.append(", \n\t\trawFolderName=");
		builder.append(rawFolderName);
		builder.append(", \n\t\texpiredTime=");
		builder.append(expiredTime);
		builder.append(", \n\t\tfolderQuota=");
		builder.append(folderQuota);
		builder.append(", \n\t\ttreeSize=");
		builder.append(treeSize);
		builder.append(" ]");
		return builder.toString();
	}
	
	
	
}
