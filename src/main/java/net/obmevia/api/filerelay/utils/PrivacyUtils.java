/*
 * Stores a personal privacy report for a scanned user file through one report manager obtained
 * when the class loads. Files whose privacy-norms value is 0 are skipped, and errors raised while
 * building or storing the report are logged instead of being passed to the caller.
 */
package net.obmevia.api.filerelay.utils;

import com.brireria.bo.factory.PersonalPrivacyReportFactory;
import com.brireria.bo.manager.PersonalPrivacyReportManager;
import com.brireria.dao.omnistore.Feature;
import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.sql.Date;

import net.obmevia.dao.omnistore.modal.PersonalPrivacyReportData;
import net.obmevia.dao.omnistore.modal.UserFileTable;

public class PrivacyUtils {
	
	private static PersonalPrivacyReportManager manager = PersonalPrivacyReportFactory.getInstance().getPersonalPrivacyManager();
	
	public static void storePrivacyData(
			Feature fPrivacyScan, 
			UserFileTable userFile,
			ScanResult privacyScanResult) {
		// A value of 0 ends the call before any report is built or stored.
		if (userFile.getPrivacyNorms() == 0)
			return;
		try {
			// The report's content is the scan result's "content" property, and its date is the
			// current time as a java.sql.Date.
			PersonalPrivacyReportData data = new PersonalPrivacyReportData(
					userFile.getAccount(), 
					userFile.getFileid(), 
					userFile.getRawfilename(),
					privacyScanResult.getProperties().getProperty("content"), 
					0, 
					userFile.getVersion(), 
					new Date(System.currentTimeMillis()));
			manager.addPersonalPrivacyReportData(data);
		} catch (Exception e) {
			ThreadLocalLogger.getInstance().error("error on PersonalPrivacyReportManager.addPersonalPrivacyReportData()", e);
		}
	}
	
}
