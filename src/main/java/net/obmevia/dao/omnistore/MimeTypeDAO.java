/*
 * Loads the whole table into a map on first use and answers every later lookup from it; once
 * published, the map is never refreshed or changed.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Content types by file extension, read once from the MimeType table.
 */
public class MimeTypeDAO {
	private static final Logger log = Logger.getLogger(MimeTypeDAO.class);
	private static final String SELECT_ALL = "SELECT Extension, TypeName FROM MimeType";
	private static final MimeTypeDAO self = new MimeTypeDAO();

	/**
	 * volatile publishes the fully built map; two threads may both load on first use, each
	 * building its own complete map, and the later assignment wins.
	 */
	private volatile Map<String, String> cache = null;

	public static MimeTypeDAO getInstance() {
		return self;
	}

	/**
	 * The content type of an extension ("mp4" or ".mp4", any case), or null when it is unknown,
	 * the extension is null, or the table can't be read (logged; tried again on the next call).
	 */
	public String getTypeNameFromCache(String ext) {
		if (ext == null) {
			return null;
		}
		Map<String, String> map = cache;
		if (map == null) {
			try {
				map = load();
				cache = map;
			} catch (SQLException e) {
				log.error("Loading MimeType table fail", e);
				return null;
			}
		}
		// Example: " .MP4" is trimmed and lowercased to ".mp4", then loses the dot, giving the key
		// mp4.
		String key = ext.trim().toLowerCase();
		if (key.startsWith(".")) {
			key = key.substring(1);
		}
		return map.get(key);
	}

	private Map<String, String> load() throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_ALL);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				// Extensions are trimmed and lowercased like lookup keys, so case and surrounding
				// spaces in the table don't matter.
				map.put(rs.getString("Extension").trim().toLowerCase(), rs.getString("TypeName"));
			}
		}
		return map;
	}
}
