/*
 * Serializable log entry for an action one account performs on another account's file or folder
 * entry, with its parent, action type, access log id and expiry. Three constructors fill different
 * subsets of fields. Two build an entry without an id, user ids, raw name or creation time. The
 * full one also carries those, as when every column is already known. Fields have getters only, so
 * anything unset at construction keeps its default. toString lists every field.
 */
package net.obmevia.dao.omnistore.modal;

import com.zallenor.utils.log.ActionType;

import java.io.Serializable;
import java.sql.Timestamp;

public class UserActionLogModel implements Serializable{
	
	/**
	 * Serialization compares this id when reading a stream, so changing it breaks reading of
	 * previously serialized entries.
	 */
	private static final long serialVersionUID = 4717853148294466952L;
	private long id;
	private long ownerAccount;
	private String ownerUserId;
	private long actionAccount;
	private String actionUserId;
	private long parent;
	private long entryId;
	private String rawEntryName;
	private String originalEntryName;
	private boolean isFolder;
	private ActionType actionType;
	private String accessLogId;
	private Timestamp expiredTime;
	/**
	 * Only the full constructor assigns createdTime; the other two leave it null.
	 */
	private Timestamp createdTime=null;
	/**
	 * Leaves id at 0 and ownerUserId, actionUserId, rawEntryName, originalEntryName and
	 * createdTime null; it differs from the nine-argument constructor only by not taking
	 * originalEntryName.
	 */
	public UserActionLogModel(long ownerAccount,long actionAccount,long parent,long entryId,boolean isFolder,ActionType actionType,String accessLogId,Timestamp expiredTime){
		this.ownerAccount=ownerAccount;
		this.actionAccount=actionAccount;
		this.parent=parent;
		this.entryId=entryId;
		this.isFolder=isFolder;
		this.actionType=actionType;
		this.accessLogId=accessLogId;
		this.expiredTime=expiredTime;
	}
	/**
	 * Takes every field; the entryName parameter is stored in rawEntryName, separate from
	 * originalEntryName, which is assigned last.
	 */
	public UserActionLogModel(long id, long ownerAccount,String ownerUserId,long actionAccount,String actionUserId, long parent,
			long entryId, String entryName,String originalEntryName, boolean isFolder,
			ActionType actionType, String accessLogId, Timestamp expiredTime,Timestamp createdTime) {
		super();
		this.id=id;
		this.ownerAccount = ownerAccount;
		this.ownerUserId = ownerUserId;
		this.actionAccount = actionAccount;
		this.actionUserId = actionUserId;
		this.parent = parent;
		this.entryId = entryId;
		this.rawEntryName = entryName;
		this.isFolder = isFolder;
		this.actionType = actionType;
		this.accessLogId = accessLogId;
		this.expiredTime = expiredTime;
		this.createdTime=createdTime;
		this.originalEntryName=originalEntryName;
	}
	/**
	 * Like the eight-argument constructor but also records originalEntryName; id stays 0 and both
	 * user ids, rawEntryName and createdTime stay null.
	 */
	public UserActionLogModel(long ownerAccount, long actionAccount, long parent,
			long entryId, boolean isFolder, ActionType actionType,
			String accessLogId, Timestamp expiredTime,String originalEntryName) {
		super();
		this.ownerAccount = ownerAccount;
		this.actionAccount = actionAccount;
		this.parent = parent;
		this.entryId = entryId;
		this.isFolder = isFolder;
		this.actionType = actionType;
		this.accessLogId = accessLogId;
		this.expiredTime = expiredTime;
		this.originalEntryName=originalEntryName;
	}
	
	public long getOwnerAccount() {
		return ownerAccount;
	}
	public long getActionAccount() {
		return actionAccount;
	}
	public long getParent() {
		return parent;
	}
	public long getEntryId() {
		return entryId;
	}
	public boolean isFolder() {
		return isFolder;
	}
	public ActionType getActionType() {
		return actionType;
	}
	public String getAccessLogId() {
		return accessLogId;
	}
	public Timestamp getExpiredTime() {
		return expiredTime;
	}
	public long getId() {
		return id;
	}
	public String getOwnerUserId() {
		return ownerUserId;
	}
	public String getActionUserId() {
		return actionUserId;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public String getRawEntryName() {
		return rawEntryName;
	}

	/**
	 * Static accessor for the serialization id constant, reading no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getOriginalEntryName() {
		return originalEntryName;
	}

	@Override
	public String toString() {
		// Prints all fourteen instance fields in declaration order, except originalEntryName,
		// which is moved to the end; null values appear as the text null.
		StringBuilder builder = new StringBuilder();
		builder.append("UserActionLogModel [ \n\t\tid=");
		builder.append(id);
		builder.append(", \n\t\townerAccount=");
		builder.append(ownerAccount);
		builder.append(", \n\t\townerUserId=");
		builder.append(ownerUserId);
		builder.append(", \n\t\tactionAccount=");
		builder.append(actionAccount);
		builder.append(", \n\t\tactionUserId=");
		builder.append(actionUserId);
		builder.append(", \n\t\tparent=");
		builder.append(parent);
		builder.append(", \n\t\tentryId=");
		builder.append(entryId);
		builder.append(", \n\t\trawEntryName=");
		builder.append(rawEntryName);
		builder.append(", \n\t\tisFolder=");
		builder.append(isFolder);
		builder.append(", \n\t\tactionType=");
		builder.append(actionType);
		builder.append(", \n\t\taccessLogId=");
		builder.append(accessLogId);
		builder.append(", \n\t\texpiredTime=");
		builder.append(expiredTime);
		builder.append(", \n\t\tcreatedTime=");
		builder.append(createdTime);
		builder.append(", \n\t\toriginalEntryName=");
		builder.append(originalEntryName);
		builder.append(" ]");
		return builder.toString();
	}


	
}
