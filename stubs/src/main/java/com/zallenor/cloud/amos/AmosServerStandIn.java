/*
 * Stand-in for an AmberOS ("amos") storage server's HTTP face, as far as the self-test reaches it:
 * GET <base>/amos/version answers {"name":"amos","version":...}. The storage work itself is done in
 * process by com.zallenor.cloud.amos.client.AmberOSFacade.
 */
package com.zallenor.cloud.amos;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AmosServerStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		if (!"/version".equals(req.getPathInfo())) {
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.getWriter().write("{\"name\":\"amos\",\"version\":\"stand-in\"}");
	}
}
