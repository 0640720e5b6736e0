/*
 * The first successful call loads every folder id into a set, and later calls test against that
 * set without touching the database.
 */
package net.obmevia.dao.omnistore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Pseudo folders: folder ids shared by every account (the user root 0 and the negative system
 * folders), read once from the PseudoFolder table.
 */
public class PseudoFolderDAO {
	private static final Logger log = Logger.getLogger(PseudoFolderDAO.class);
	private static final String SELECT_ALL = "SELECT FolderId FROM PseudoFolder";
	private static final PseudoFolderDAO self = new PseudoFolderDAO();

	/**
	 * Stays null after a failed load so the next call retries; an empty table is cached as an
	 * empty set and never reloaded.
	 */
	private volatile Set<Long> cache = null;

	public static PseudoFolderDAO getInstance() {
		return self;
	}

	/**
	 * False when the table can't be read (logged; tried again on the next call).
	 */
	public boolean IsPseudoFolder(long folderId) {
		Set<Long> ids = cache;
		if (ids == null) {
			try {
				ids = load();
				cache = ids;
			} catch (SQLException e) {
				log.error("Loading PseudoFolder table fail", e);
				return false;
			}
		}
		// Boxed to Long to match the set's element type.
		return ids.contains(Long.valueOf(folderId));
	}

	private Set<Long> load() throws SQLException {
		Set<Long> ids = new HashSet<Long>();
		try (Connection conn = ConnectionUtil.getConnection();
				PreparedStatement stmt = conn.prepareStatement(SELECT_ALL);
				ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong("FolderId")));
			}
		}
		return ids;
	}
}
