/* Stand-in for the maker's omnistore DAO library: (re)loads the database-backed caches the relay reads (content provider, bulletin and intranet accounts). */
package com.zallenor.dao.omnistore;

import java.sql.SQLException;

import net.obmevia.dao.omnistore.ContentProviderDAO;

public class WebRelayDAOUtils {

	/** Fills each cache from its table; the first failure is thrown and leaves the remaining caches as they were. */
	public static void loadCache() throws SQLException {
		ContentProviderDAO cp = ContentProviderDAO.getInstance();
		cp.getAccount();
		cp.getBulletinAccount();
		cp.getIntranetAccount();
	}
}
