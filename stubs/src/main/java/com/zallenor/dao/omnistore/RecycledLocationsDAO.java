/*
 * Stand-in for the maker's omnistore DAO library: records storage locations that are no longer used (table
 * RecycledLocations) on a connection of its own, handing the insert on to UserFileTableDAO.UpdateRecyledLocation.
 */
package com.zallenor.dao.omnistore;

import com.zallenor.dao.omnistore.model.RecycledLocations;

import java.sql.Connection;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.UserFileTableDAO;

public class RecycledLocationsDAO {

	public static void save(RecycledLocations locations) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection()) {
			UserFileTableDAO.UpdateRecyledLocation(locations, conn);
		}
	}
}
