package net.obmevia.dao.omnistore.modal;

public class FsEntry2MateAccountInfoData {
	private long account;
	private long entryId;
	private long mateAccount;
	private boolean isFolder;
	private int privilege;
	private String userid;

	public FsEntry2MateAccountInfoData(long account, long entryId, long mateAccount, boolean isFolder, int privilege, String userid) {
		this.account = account;
		this.entryId = entryId;
		this.mateAccount = mateAccount;
		this.isFolder = isFolder;
		this.privilege = privilege;
		this.userid = userid;
	}
}
