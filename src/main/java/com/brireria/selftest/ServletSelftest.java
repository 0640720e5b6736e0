/*
 * Self-test servlet that, in init, registers six checks with the SelfTestManager named "webrelay".
 * On each request it passes the request parameters to the manager's runcheck and copies its step,
 * message and name into the result. The servlet also acts as the database resource for the
 * connection check, handing out connections from ConnectionUtil.
 */
package com.brireria.selftest;

import com.brireria.selftest.impl.CheckDBConnection;
import com.brireria.selftest.server.ASelfTestServlet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.ConnectionUtil;

public class ServletSelftest extends ASelfTestServlet implements DBResouce {

	private static final long serialVersionUID = 1L;
	private static final String Webrelay = "webrelay";
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext context = this.getServletContext();
		// selfTest looks up the manager by the same name to reach the checks added here.
		SelfTestManager manager = SelfTestManager.getInstance(Webrelay);
		CheckDBConnection checkDBConnection =  new CheckDBConnection();
		// The servlet passes itself, so the DB check gets connections through getConnection.
		checkDBConnection.setDbResouce(this);

		manager.add(checkDBConnection);
		CheckValidateToken checkValidateToken = new CheckValidateToken(FileRelayAPIConfig.HOST_SERVICEGW_PRIVATE);
		manager.add(checkValidateToken);
		// The crossdomain value and host settings are read from configuration once, at init.
		CheckCrossdomain checkCrossdomain = new CheckCrossdomain(FileRelayAPIConfig.conf.getString("environment.crossdomain"));
		manager.add(checkCrossdomain );
		CheckConfig checkConfig = new CheckConfig();
		manager.add(checkConfig);
		
		// The metadata and amos checks both target HOST_METADATA_SERVER.
		CheckAcessMetadata checkAcessMetadata = new CheckAcessMetadata(context, FileRelayAPIConfig.HOST_METADATA_SERVER);
		manager.add(checkAcessMetadata);
		CheckAcessAmos amos = new CheckAcessAmos(FileRelayAPIConfig.HOST_METADATA_SERVER);
		manager.add(amos);

	}

	@Override
	public SelfTestResult selfTest(HttpServletRequest req) throws Exception {

		SelfTestResult result = new SelfTestResult();
		HashMap<String, String> map = parameterToMap(req);
		
		SelfTestManager manager = SelfTestManager.getInstance(Webrelay );
		manager.runcheck(map);
		result.setCheckstep(manager.getCheckstep());
		result.setMessage(manager.getCheckmessage());
		result.setName(manager.getName());
		
		return result;
	}

	/**
	 * Delegates to ConnectionUtil for each connection the DB check asks for.
	 */
	public Connection getConnection() throws SQLException {
		return ConnectionUtil.getConnection();
	}
}
