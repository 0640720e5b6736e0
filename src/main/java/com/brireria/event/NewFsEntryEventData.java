/*
 * Immutable carrier for one newly created entry: every field is set once in the constructor, only
 * the account can be read, through OmniEventAware, and toString lists all seven fields for logs.
 */
package com.brireria.event;

/**
 * Data of a "FsEntryOperation" event: a new file system entry (an uploaded file) in an account.
 */
public class NewFsEntryEventData implements OmniEventAware {
	private final long account;
	private final long entryId;
	private final long parent;
	private final String name;
	private final boolean isFolder;
	private final boolean infected;
	private final String uuid;

	public NewFsEntryEventData(long account, long entryId, long parent, String name, boolean isFolder, boolean infected, String uuid) {
		this.account = account;
		this.entryId = entryId;
		this.parent = parent;
		this.name = name;
		this.isFolder = isFolder;
		this.infected = infected;
		this.uuid = uuid;
	}

	@Override
	public long getAccount() {
		return account;
	}

	@Override
	public String toString() {
		// Fields are concatenated as they are, so a null name or uuid prints as the text null
		// instead of failing.
		return "NewFsEntryEventData[account=" + account + ", entryId=" + entryId + ", parent=" + parent + ", name=" + name
			+ ", isFolder=" + isFolder + ", infected=" + infected + ", uuid=" + uuid + "]";
	}
}
