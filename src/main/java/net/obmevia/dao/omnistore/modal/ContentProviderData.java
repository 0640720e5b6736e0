package net.obmevia.dao.omnistore.modal;

public class ContentProviderData {
	private long account;
	private int kind;
	private String remark;

	public ContentProviderData(long account, int kind, String remark) {
		this.account = account;
		this.kind = kind;
		this.remark = remark;
	}
}
