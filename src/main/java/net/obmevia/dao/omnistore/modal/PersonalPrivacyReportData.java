/*
 * Holder whose seven values are set once by the constructor and have no getters. toString is the
 * only way they come back out, including the raw name and the finding's content.
 */
package net.obmevia.dao.omnistore.modal;

import java.util.Date;

/**
 * A privacy scan finding for one version of a file.
 */
public class PersonalPrivacyReportData {
	private long account;
	private long fileId;
	private String rawFileName;
	private String content;
	private int state;
	private int version;
	private Date createdTime;

	public PersonalPrivacyReportData(long account, long fileId, String rawFileName, String content, int state, int version, Date createdTime) {
		this.account = account;
		this.fileId = fileId;
		this.rawFileName = rawFileName;
		this.content = content;
		this.state = state;
		this.version = version;
		this.createdTime = createdTime;
	}

	@Override
	public String toString() {
		// Fields print in declaration order, and a null createdTime prints as "null".
		return "PersonalPrivacyReportData [account=" + account + ", fileId=" + fileId + ", rawFileName=" + rawFileName
				+ ", content=" + content + ", state=" + state + ", version=" + version + ", createdTime=" + createdTime + "]";
	}
}
