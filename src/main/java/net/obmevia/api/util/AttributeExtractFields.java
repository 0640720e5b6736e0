/*
 * Result of AttributeAnalyze.parseAttribute holding sync-check time, machine name and finfo, each
 * set once by the constructor and only read afterwards.
 */
package net.obmevia.api.util;

public class AttributeExtractFields {
	private long timeforsynccheck = -1;
	private String machinename = "";
	private String finfo = "";

	public AttributeExtractFields(
			long timeforsynccheck, String machinename, String finfo) {
		super();
		this.timeforsynccheck = timeforsynccheck;
		this.machinename = machinename;
		this.finfo = finfo;
	}

	public long getTimeforsynccheck() {
		return timeforsynccheck;
	}

	public String getMachinename() {
		return machinename;
	}

	public String getFinfo() {
		return finfo;
	}

}
