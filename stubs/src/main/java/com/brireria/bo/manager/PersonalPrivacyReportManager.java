/*
 * Stand-in for the maker's business-object library (privacy report manager): a personal privacy report of a
 * scanned file is logged.
 */
package com.brireria.bo.manager;

import net.obmevia.dao.omnistore.modal.PersonalPrivacyReportData;

import org.apache.log4j.Logger;

public class PersonalPrivacyReportManager {
	private static final Logger log = Logger.getLogger(PersonalPrivacyReportManager.class);

	public void addPersonalPrivacyReportData(PersonalPrivacyReportData data) {
		log.info("personal privacy report: " + data);
	}
}
