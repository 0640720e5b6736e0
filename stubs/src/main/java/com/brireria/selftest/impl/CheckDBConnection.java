/*
 * Stand-in for the maker's self-test library (database check): gets a connection from the DBResouce and runs a
 * trivial query; the message is "ok" or the failure.
 */
package com.brireria.selftest.impl;

import com.brireria.selftest.DBResouce;
import com.brireria.selftest.SelfTestCheck;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class CheckDBConnection extends SelfTestCheck {
	private DBResouce dbResouce;

	public void setDbResouce(DBResouce dbResouce) {
		this.dbResouce = dbResouce;
	}

	@Override
	public String getName() {
		return "CheckDBConnection";
	}

	@Override
	public boolean runcheck(HashMap<String, String> parameter) throws Exception {
		try (Connection conn = dbResouce.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery("SELECT 1")) {
			setMessage(rs.next() ? "ok" : "fail DB query returned no row");
		} catch (SQLException e) {
			setMessage("fail DB connection " + e.getMessage());
		}
		return true;
	}

	@Override
	public void finish() {
	}
}
