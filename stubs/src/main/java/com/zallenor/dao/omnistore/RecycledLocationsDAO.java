/* Stand-in for the maker's omnistore DAO library: records storage locations that are no longer used (table RecycledLocations). */
package com.zallenor.dao.omnistore;

import com.zallenor.dao.omnistore.model.RecycledLocations;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.ConnectionUtil;

public class RecycledLocationsDAO {

	private static final String INSERT = "INSERT INTO RecycledLocations (Location1, Location2, IsFolder) VALUES (?, ?, ?)";

	/** Inserts one row on a connection of its own; returns the row count. */
	public static int save(RecycledLocations locations) throws SQLException {
		try (Connection conn = ConnectionUtil.getConnection(); PreparedStatement ps = conn.prepareStatement(INSERT)) {
			ps.setString(1, locations.getLocation1());
			ps.setString(2, locations.getLocation2());
			ps.setBoolean(3, locations.isFolder());
			return ps.executeUpdate();
		}
	}
}
