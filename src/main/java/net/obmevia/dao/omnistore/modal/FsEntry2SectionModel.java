/*
 * Record linking an account and section id to a file-system entry and an optional privilege; every
 * field is set once in the constructor and only read through getters.
 */
package net.obmevia.dao.omnistore.modal;

import com.zallenor.utils.StringUtils;

public class FsEntry2SectionModel {
	private long account;
	private String sectionId;
	private FsEntry2Mate.FsEntry entry;
	private Integer privilege;
	
	/**
	 * Builds a new FsEntry2Mate.FsEntry from the raw entryId and entryIsFolder pair; privilege is
	 * boxed, so null is accepted.
	 */
	public FsEntry2SectionModel(long account,String sectionId,long entryId,boolean entryIsFolder,Integer privilege){
		this.account=account;
		this.sectionId=sectionId;
		this.entry=new FsEntry2Mate.FsEntry(entryId,entryIsFolder);
		this.privilege=privilege;
	}

	public long getAccount() {
		return account;
	}

	public String getSectionId() {
		return sectionId;
	}

	public FsEntry2Mate.FsEntry getEntry() {
		return entry;
	}

	public Integer getPrivilege() {
		return privilege;
	}

	@Override
	public String toString() {
		return StringUtils.objcat("FsEntry2SectionModel [account=", account,
				", sectionId=", sectionId, ", entry=", entry, ", privilege=",
				privilege, "]");
	}
	
}
