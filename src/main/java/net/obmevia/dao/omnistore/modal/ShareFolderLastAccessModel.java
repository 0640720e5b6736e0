/*
 * Serializable record of a user's last access to a shared folder entry, filled by one of two
 * constructors and read only through getters. The first constructor carries a modify time and the
 * second carries a tree size and folder quota. Each instance therefore leaves the other
 * constructor's extra fields null. toString prints every field on its own indented line.
 */
package net.obmevia.dao.omnistore.modal;

import java.io.Serializable;
import java.sql.Timestamp;

public class ShareFolderLastAccessModel implements Serializable  {
	/**
	 * Serialization compares this id when reading a stream, so changing it makes previously
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -7367705469013906869L;
	private long account;
	private String userId;
	private long entryId;
	private String rawEntryName;
	private Timestamp lastAccessTime=null;
	private Timestamp modifyTime=null;
	/**
	 * Boxed Double so an instance built by the first constructor holds null here rather than zero;
	 * unboxing it then throws NullPointerException.
	 */
	private Double treesize;
	private Double folderquota;
	public ShareFolderLastAccessModel(long account,String userId,long entryId,String rawEntryName,Timestamp lastAccessTime,Timestamp modifyTime){
		this.account=account;
		this.userId=userId;
		this.entryId=entryId;
		this.rawEntryName=rawEntryName;
		this.lastAccessTime=lastAccessTime;
		this.modifyTime=modifyTime;
	}
	/**
	 * Leaves modifyTime null; treesize and folderquota may themselves be null.
	 */
	public ShareFolderLastAccessModel(long account,String userId,long entryId,String rawEntryName,Timestamp lastAccessTime,Double treesize,Double folderquota){
		this.account=account;
		this.userId=userId;
		this.entryId=entryId;
		this.rawEntryName=rawEntryName;
		this.lastAccessTime=lastAccessTime;
		this.treesize=treesize;
		this.folderquota=folderquota;
	}
	public long getAccount() {
		return account;
	}
	public String getUserId() {
		return userId;
	}
	public long getEntryId() {
		return entryId;
	}
	public String getRawEntryName() {
		return rawEntryName;
	}
	public Timestamp getLastAccessTime() {
		return lastAccessTime;
	}
	public Timestamp getModifyTime() {
		return modifyTime;
	}
	public Double getTreesize() {
		return treesize;
	}
	public Double getFolderquota() {
		return folderquota;
	}
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Each field follows a newline and two tabs, and null fields print as the text null.
		builder.append("ShareFolderLastAccessModel [ \n\t\taccount=");
		builder.append(account);
		builder.append(", \n\t\tuserId=");
		builder.append(userId);
		builder.append(", \n\t\tentryId=");
		builder.append(entryId);
		builder.append(", \n\t\trawEntryName=");
		builder.append(rawEntryName);
		builder.append(", \n\t\tlastAccessTime=");
		builder.append(lastAccessTime);
		builder.append(", \n\t\tmodifyTime=");
		builder.append(modifyTime);
		builder.append(", \n\t\ttreesize=");
		builder.append(treesize);
		builder.append(", \n\t\tfolderquota=");
		builder.append(folderquota);
		builder.append(" ]");
		return builder.toString();
	}
	
	
	
	
}
