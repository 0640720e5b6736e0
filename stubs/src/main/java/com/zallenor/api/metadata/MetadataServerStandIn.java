/*
 * Stand-in for the metadata server's HTTP face, as far as the self-test reaches it: GET <base>/storagedrive
 * answers the storage drives of MetadataAPI as a JSON list (written by Jackson) of objects with string
 * values, each with the "ip" of the amos server holding the drive. The amos server is the
 * AmosServerStandIn beside this servlet: mapped at <prefix>/metadata/*, the drives' "ip" is
 * <scheme>://<host>:<port><context><prefix>, taken from the request itself.
 */
package com.zallenor.api.metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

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
				+ servletPath.substring(0, servletPath.lastIndexOf('/'));
		List<Map<String, String>> drives = new ArrayList<Map<String, String>>();
		for (String drive : MetadataAPI.DRIVES) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("id", drive);
			row.put("host", MetadataAPI.HOST);
			row.put("drive", drive + "$");
			row.put("ip", ip);
			drives.add(row);
		}
		rsp.setContentType("application/json;charset=UTF-8");
		rsp.getWriter().write(new ObjectMapper().writeValueAsString(drives));
	}
}
