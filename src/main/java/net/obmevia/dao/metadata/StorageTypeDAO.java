/*
 * Inserts StorageType rows through a single shared instance. The instance is reached through
 * getInstance and built on first use.
 */
package net.obmevia.dao.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import net.obmevia.metadata.model.StorageType;

public class StorageTypeDAO {

	private static final String SAVE = "INSERT INTO StorageType (StorageType, Remark) VALUES (?,?)";
	
	/**
	 * Opens a connection, delegates to the two-argument save, and closes the connection even when
	 * the insert throws.
	 */
	public int save(StorageType obj) throws SQLException
	{
		Connection conn = ConnectionUtil.getConnection();
		try {
			return save(obj, conn);
		}finally{
			conn.close();
		}
	}
	
	public int save(StorageType obj,  Connection conn) throws SQLException
	{
		PreparedStatement stmt = conn.prepareStatement(SAVE);
		try{
			int i = 0;
			stmt.setInt(++i, obj.getType());
			stmt.setString(++i, obj.getRemark());
			return stmt.executeUpdate();
		}finally{
			stmt.close();
		}
	}
	
	/**
	 * Lazily initialized singleton holder.
	 */
	private static class LazyHolder {
		/**
		 * Created when LazyHolder is first initialised, which happens on the first getInstance
		 * call.
		 */
		private static final StorageTypeDAO INSTANCE = new StorageTypeDAO();
	}

	public static StorageTypeDAO getInstance() {
		return LazyHolder.INSTANCE;
	}

	private StorageTypeDAO()
	{
	}
}
