/*
 * Stand-in for the maker's business-object library (privacy report factory): hands out the one report manager.
 */
package com.brireria.bo.factory;

import com.brireria.bo.manager.PersonalPrivacyReportManager;

public class PersonalPrivacyReportFactory {
	private static final PersonalPrivacyReportFactory instance = new PersonalPrivacyReportFactory();
	private final PersonalPrivacyReportManager manager = new PersonalPrivacyReportManager();

	public static PersonalPrivacyReportFactory getInstance() {
		return instance;
	}

	public PersonalPrivacyReportManager getPersonalPrivacyManager() {
		return manager;
	}
}
