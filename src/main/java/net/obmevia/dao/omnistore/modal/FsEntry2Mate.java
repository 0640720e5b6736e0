/*
 * Value object for one share grant, built to live in hash sets and maps. equals and hashCode cover
 * the same five fields (owner, mate, entry, privilege and anonymous name), so two grants that
 * differ only in privilege count as different. The nested FsEntry holds just an id and a folder
 * flag and supplies the entry's part of both methods.
 */
package net.obmevia.dao.omnistore.modal;

/**
 * One row of FsEntry2Mate: the mate an owner shares an entry with. Privilege may be null; a
 * negative MateAccount is an anonymous mate named by Anonymous.
 */
public class FsEntry2Mate {
	private long account;
	private long mateAccount;
	private FsEntry entry;
	private Integer privilege;
	private String anonymous;

	public FsEntry2Mate(long account, long mateAccount, long entryId, boolean isFolder, Integer privilege, String anonymous) {
		this.account = account;
		this.mateAccount = mateAccount;
		this.entry = new FsEntry(entryId, isFolder);
		this.privilege = privilege;
		this.anonymous = anonymous;
	}

	public long getMateAccount() {
		return mateAccount;
	}

	public Integer getPrivilege() {
		return privilege;
	}

	public String getAnonymous() {
		return anonymous;
	}

	@Override
	public int hashCode() {
		// Each long is folded into an int by XOR of its high and low halves, as Long.hashCode
		// does; for example, account 5 gives 5.
		int result = (int) (account ^ (account >>> 32));
		result = 31 * result + (int) (mateAccount ^ (mateAccount >>> 32));
		// The constructor always creates entry, so it is never null here.
		result = 31 * result + entry.hashCode();
		// A null privilege or anonymous name adds 0, matching the null-tolerant checks in equals.
		result = 31 * result + (privilege == null ? 0 : privilege.hashCode());
		result = 31 * result + (anonymous == null ? 0 : anonymous.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FsEntry2Mate)) {
			return false;
		}
		FsEntry2Mate o = (FsEntry2Mate) obj;
		return account == o.account && mateAccount == o.mateAccount && entry.equals(o.entry)
				&& (privilege == null ? o.privilege == null : privilege.equals(o.privilege))
				&& (anonymous == null ? o.anonymous == null : anonymous.equals(o.anonymous));
	}

	/**
	 * A file or folder id; used as a map key, so equal ids and folder flags are equal entries.
	 */
	public static class FsEntry {
		private long entryId;
		private boolean isFolder;

		public FsEntry(long entryId, boolean isFolder) {
			this.entryId = entryId;
			this.isFolder = isFolder;
		}

		@Override
		public int hashCode() {
			// Example: entryId 10 gives 310 as a file and 311 as a folder, so a file and a folder
			// with the same id are different keys.
			return 31 * (int) (entryId ^ (entryId >>> 32)) + (isFolder ? 1 : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof FsEntry)) {
				return false;
			}
			FsEntry o = (FsEntry) obj;
			return entryId == o.entryId && isFolder == o.isFolder;
		}

		@Override
		public String toString() {
			return "FsEntry [entryId=" + entryId + ", isFolder=" + isFolder + "]";
		}
	}
}
