/*
 * Mutable holder for one stored file's row, filled through setters and read back through getters,
 * plus two log forms of its contents. Most columns are primitives, so an unset one reads 0. The
 * nullable ones (fileid, CSID, lastChangeTime, timeForSyncCheck, rootFolderId, contributorAccount)
 * are boxed and read null. toDebugString(boolean) chooses between the long form and a short one
 * that keeps names, paths and the checksum out of the log.
 */
package net.obmevia.dao.omnistore.modal;

import java.util.Date;

/**
 * One row of UserFileTable. Getter and setter names follow the column names.
 */
public class UserFileTable {
	/**
	 * Boxed so the row can hold no id at all, although getFileid hides that by returning 0.
	 */
	private Long fileid;
	private long account;
	/**
	 * Primitive, so a row whose parent was never set reads 0.
	 */
	private long parent;
	private String rawfilename;
	private String display;
	private String fileextension;
	private String attribute;
	private long filesize;
	/**
	 * The file's two storage paths are kept as separate columns here, where UploadTransaction
	 * keeps them as a list.
	 */
	private String location1;
	private String location2;
	private String mimetype;
	private Long CSID;
	private String checksum;
	private int isbackup;
	private int isencrypted;
	private int isorigdeleted;
	private int isdeleted;
	private int isinfected;
	private int privacyNorms;
	private String SID;
	private Date time;
	/**
	 * Boxed, unlike the Date in time, so an unset change time reads null.
	 */
	private Long lastChangeTime;
	private Long timeForSyncCheck;
	private int version;
	private int status;
	private int totalTrunk;
	private String machineName;
	private String fInfo;
	private String uploadIP;
	private String virusPatternFileVersion;
	private Long rootFolderId;
	private Long contributorAccount;

	/**
	 * Folds a null id into 0 so callers never unbox null, e.g. a row built without setFileid
	 * returns 0.
	 */
	public long getFileid() {
		return fileid == null ? 0 : fileid.longValue();
	}

	/**
	 * Accepts null, which getFileid then reports as 0 while the debug strings print null.
	 */
	public void setFileid(Long fileid) {
		this.fileid = fileid;
	}

	public long getAccount() {
		return account;
	}

	public void setAccount(long account) {
		this.account = account;
	}

	public long getParent() {
		return parent;
	}

	public void setParent(long parent) {
		this.parent = parent;
	}

	public String getRawfilename() {
		return rawfilename;
	}

	public void setRawfilename(String rawfilename) {
		this.rawfilename = rawfilename;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getFileextension() {
		return fileextension;
	}

	public void setFileextension(String fileextension) {
		this.fileextension = fileextension;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getLocation1() {
		return location1;
	}

	public void setLocation1(String location1) {
		this.location1 = location1;
	}

	public String getLocation2() {
		return location2;
	}

	public void setLocation2(String location2) {
		this.location2 = location2;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public Long getCSID() {
		return CSID;
	}

	public void setCSID(Long CSID) {
		this.CSID = CSID;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public int getIsbackup() {
		return isbackup;
	}

	public void setIsbackup(int isbackup) {
		this.isbackup = isbackup;
	}

	public int getIsencrypted() {
		return isencrypted;
	}

	public void setIsencrypted(int isencrypted) {
		this.isencrypted = isencrypted;
	}

	public int getIsorigdeleted() {
		return isorigdeleted;
	}

	public void setIsorigdeleted(int isorigdeleted) {
		this.isorigdeleted = isorigdeleted;
	}

	public int getIsdeleted() {
		return isdeleted;
	}

	public void setIsdeleted(int isdeleted) {
		this.isdeleted = isdeleted;
	}

	public int getIsinfected() {
		return isinfected;
	}

	public void setIsinfected(int isinfected) {
		this.isinfected = isinfected;
	}

	public int getPrivacyNorms() {
		return privacyNorms;
	}

	public void setPrivacyNorms(int privacyNorms) {
		this.privacyNorms = privacyNorms;
	}

	public String getSID() {
		return SID;
	}

	public void setSID(String SID) {
		this.SID = SID;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Long getLastChangeTime() {
		return lastChangeTime;
	}

	public void setLastChangeTime(Long lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}

	public Long getTimeForSyncCheck() {
		return timeForSyncCheck;
	}

	/**
	 * Takes a primitive long and boxes it, so this setter can never store null even though the
	 * getter returns Long.
	 */
	public void setTimeForSyncCheck(long timeForSyncCheck) {
		this.timeForSyncCheck = timeForSyncCheck;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTotalTrunk() {
		return totalTrunk;
	}

	public void setTotalTrunk(int totalTrunk) {
		this.totalTrunk = totalTrunk;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public String getfInfo() {
		return fInfo;
	}

	public void setfInfo(String fInfo) {
		this.fInfo = fInfo;
	}

	public String getUploadIP() {
		return uploadIP;
	}

	public void setUploadIP(String uploadIP) {
		this.uploadIP = uploadIP;
	}

	public String getVirusPatternFileVersion() {
		return virusPatternFileVersion;
	}

	public void setVirusPatternFileVersion(String virusPatternFileVersion) {
		this.virusPatternFileVersion = virusPatternFileVersion;
	}

	public Long getRootFolderId() {
		return rootFolderId;
	}

	public void setRootFolderId(Long rootFolderId) {
		this.rootFolderId = rootFolderId;
	}

	public Long getContributorAccount() {
		return contributorAccount;
	}

	public void setContributorAccount(Long contributorAccount) {
		this.contributorAccount = contributorAccount;
	}

	/**
	 * Ids, names, locations and checksum of the row, for the log.
	 */
	public String toDebugString() {
		// Includes only some columns: mimetype, SID, the upload IP, the remaining flags and the
		// other fields are left out. fileid prints as null when it is unset, not as the 0 that
		// getFileid returns.
		return "UserFileTable [fileid=" + fileid + ", account=" + account + ", parent=" + parent + ", rawfilename="
				+ rawfilename + ", display=" + display + ", filesize=" + filesize + ", location1=" + location1
				+ ", location2=" + location2 + ", checksum=" + checksum + ", CSID=" + CSID + ", version=" + version
				+ ", isdeleted=" + isdeleted + ", isinfected=" + isinfected + ", time=" + time + "]";
	}

	/** The debug form, or with isDebug false only the file id and owner. */
	public String toDebugString(boolean isDebug) {
		// With isDebug false only the two ids are printed, e.g. "UserFileTable [fileid=5,
		// account=7]".
		return isDebug ? toDebugString() : "UserFileTable [fileid=" + fileid + ", account=" + account + "]";
	}

	/** When the content was last stored (and scanned); companions made before it are stale. */
	private Date lastScanTime;

	/**
	 * Null until setLastScanTime is called, as nothing else assigns the field.
	 */
	public Date getLastScanTime() {
		return lastScanTime;
	}

	public void setLastScanTime(Date lastScanTime) {
		this.lastScanTime = lastScanTime;
	}
}
