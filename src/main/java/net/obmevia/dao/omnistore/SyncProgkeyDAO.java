/*
 * Loads every SyncProgkey row into an in-memory map keyed by SID and hands that map out without
 * further queries. cacheAll builds a new map and then swaps the volatile reference in one write. A
 * reader of getKeyValue therefore sees either the old map or the new one, never a half-filled one,
 * and it can't change the map it gets.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmevia.dao.omnistore.modal.SIDData;

import org.apache.log4j.Logger;

/**
 * Program keys of the sync clients by SID, cached from SyncProgkey by cacheAll.
 */
public class SyncProgkeyDAO {
	private static final Logger log = Logger.getLogger(SyncProgkeyDAO.class);
	private static final String SELECT_ALL = "SELECT SID, Progkey, State, Aprove, UserIdList FROM SyncProgkey";
	private static final SyncProgkeyDAO self = new SyncProgkeyDAO();

	private volatile Map<String, SIDData> keyValue = Collections.emptyMap();

	public static SyncProgkeyDAO getInstance() {
		return self;
	}

	/**
	 * Reads every row. With merge false the cache is replaced by the rows read; with true they are
	 * added to it. A failed read leaves the cache as it was.
	 */
	public void cacheAll(boolean merge) throws SQLException {
		Map<String, SIDData> map = new HashMap<String, SIDData>();
		if (merge) {
			// Merging starts from the current snapshot, so a SID that is read again replaces its
			// cached entry: cache {A, B} and rows {B, C} give {A, new B, C}.
			map.putAll(keyValue);
		}
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_ALL);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				String list = rs.getString("UserIdList");
				SIDData.UserIdList userIds = null;
				// UserIdList is comma separated, and blank or empty pieces are dropped, so "u1,
				// ,u2," gives [u1, u2]. A NULL column leaves the list null.
				if (list != null) {
					List<String> ids = new ArrayList<String>();
					for (String id : list.split(",")) {
						if (id.trim().length() > 0) {
							ids.add(id.trim());
						}
					}
					userIds = new SIDData.UserIdList(ids);
				}
				map.put(rs.getString("SID"), new SIDData(rs.getString("Progkey"), rs.getInt("State"), rs.getInt("Aprove"), userIds));
			}
		}
		keyValue = Collections.unmodifiableMap(map);
		log.debug("SyncProgkey cached: " + map.size());
	}

	/**
	 * The cached keys by SID; empty until cacheAll has run.
	 */
	public Map<String, SIDData> getKeyValue() {
		return keyValue;
	}
}
