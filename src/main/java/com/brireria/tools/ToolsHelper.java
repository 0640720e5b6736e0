/*
 * Sets up JDBC connection access from an XML configuration. initHelper reads the "proxoolable"
 * flag into shared static state. When the flag is false, init builds a DBCP-backed factory,
 * decrypting credentials if configured, and hands the "omnistore" factory to ConnectionUtil.
 * getOmnistoreDBConnection then picks its source from that same flag, so initHelper has to run
 * first. convertUnit is a separate byte-size multiplier helper.
 */
package com.brireria.tools;

import com.brireria.utils.proxool.DecryptTool;
import com.brireria.utils.proxool.DecryptToolFactory;
import com.zallenor.utils.ConfigUtils;
import com.zallenor.utils.jdbc.ConnectionFactory;
import com.zallenor.utils.jdbc.DBCPConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import net.obmevia.dao.omnistore.ConnectionUtil;

import org.apache.commons.configuration.XMLConfiguration;

public class ToolsHelper {
	/**
	 * Created eagerly. initHelper runs init on this instance, and getInstance returns it.
	 */
	private static final ToolsHelper _instance = new ToolsHelper();
	/**
	 * Written only by initHelper. Until then it stays false, so getOmnistoreDBConnection goes to
	 * the factory registered as "omnistore".
	 */
	private static boolean useProxool = false;
    
    /**
     * 傳入config進行初始化，
     * 未使用proxool時才建立連線池。
     */
    public static void initHelper(XMLConfiguration conf) throws Exception {
    	// A missing key counts as false, so by default the pool is built here.
    	useProxool = conf.getBoolean("proxoolable", false);
    	if (!useProxool)
    	{
    		_instance.init(conf);
    	}
    }
    
    public static Connection getOmnistoreDBConnection() throws SQLException {
    	if (useProxool) {
    		// In proxool mode no factory is registered by this class, so connections come from
    		// ConnectionUtil.
    		return ConnectionUtil.getConnection();
    	}
    	return ConnectionFactory.getFactory("omnistore").getConnection();
    }
	
	public static ToolsHelper getInstance() {
		return _instance;
	}
	
	private void init(XMLConfiguration conf) throws Exception{
		// Credentials are rewritten in this Properties copy before registerFactory receives it.
		// Decrypting after registration would leave the factory with the encrypted values.
		Properties props = ConfigUtils.convertProperties(conf);
		String decryptclass = conf.getString("jdbc.decrypt-class");
		// Without jdbc.decrypt-class, the password and username are used exactly as read.
		if (decryptclass != null) {
			DecryptTool dec = DecryptToolFactory.getDecrypTool(decryptclass);
			props.setProperty("jdbc.password", dec.decrypt(props.getProperty("jdbc.password")));
			// The username is decrypted only when jdbc.decrypt-user is true. The password is
			// always decrypted once a decrypt class is set.
			if (conf.getBoolean("jdbc.decrypt-user", false)) {
				props.setProperty("jdbc.username", dec.decrypt(props.getProperty("jdbc.username")));
			}
		}
		ConnectionFactory.registerFactory(props.getProperty("jdbc.dbname"), DBCPConnectionFactory.class.getName(), props);
		ConnectionUtil.setConnectionFactory(ConnectionFactory.getFactory("omnistore"));
	}
	
    public Connection getDBConnection(String name) throws SQLException {
    	return ConnectionFactory.getFactory(name).getConnection();
    }
    
    /**
    *
    * @param unit 1:KB,  2:MB,	3:GB
    */
    public static double convertUnit(int unit) {
		// Any unit other than 1, 2 or 3 falls through to 1. For example, unit 3 gives
		// 1024*1024*1024 = 1073741824, which still fits in int before widening to double.
		double _unit = 1;
		if (unit == 1) {
			_unit = 1024;
		} else if (unit == 2) {
			_unit = 1024 * 1024;
		} else if (unit == 3) {
			_unit = 1024 * 1024 * 1024;
		}
		return _unit;
	}
}
