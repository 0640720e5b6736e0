/*
 * Stand-in for the service portal client's state-change notice: the account, the scenario number, the package
 * name and the mail arguments.
 */
package com.zallenor.api.serviceportal;

public class NotifystatechangeRequest {
	private String account;
	private int scenario;
	private String packagename;
	private String mailargs;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setScenario(int scenario) {
		this.scenario = scenario;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public void setMailargs(String mailargs) {
		this.mailargs = mailargs;
	}

	@Override
	public String toString() {
		return "NotifystatechangeRequest[account=" + account + ", scenario=" + scenario + ", packagename=" + packagename
			+ ", mailargs=" + mailargs + "]";
	}
}
