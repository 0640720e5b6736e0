/*
 * Stand-in for the metadata server's HTTP face, as far as the self-test reaches it: GET <base>/storagedrive
 * answers the storage drives of MetadataAPI as a JSON list of objects with string values, each with the
 * "ip" of the amos server holding the drive. The amos server is the AmosServerStandIn beside this
 * servlet: mapped at <prefix>/metadata/*, the drives' "ip" is <scheme>://<host>:<port><context><prefix>,
 * taken from the request itself.
 */
package com.zallenor.api.metadata;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MetadataServerStandIn extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		if (!"/storagedrive".equals(req.getPathInfo())) {
			rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String servletPath = req.getServletPath();
		String ip = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath()
				+ servletPath.substring(0, Math.max(0, servletPath.lastIndexOf('/')));
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < MetadataAPI.DRIVES.length; i++) {
			if (i > 0) {
				json.append(',');
			}
			json.append("{\"id\":").append(quote(MetadataAPI.DRIVES[i]))
				.append(",\"host\":").append(quote(MetadataAPI.HOST))
				.append(",\"drive\":").append(quote(MetadataAPI.DRIVES[i] + "$"))
				.append(",\"ip\":").append(quote(ip)).append('}');
		}
		json.append(']');
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.getWriter().write(json.toString());
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
