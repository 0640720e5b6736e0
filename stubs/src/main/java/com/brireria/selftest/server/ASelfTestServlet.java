/*
 * Stand-in for the maker's self-test library (servlet side): a GET runs the subclass's self-test and answers the
 * result as JSON {"name":..,"checkstep":..,"message":..} (written by Jackson).
 */
package com.brireria.selftest.server;

import com.brireria.selftest.SelfTestResult;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class ASelfTestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public abstract SelfTestResult selfTest(HttpServletRequest req) throws Exception;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
		SelfTestResult result;
		try {
			result = selfTest(req);
		} catch (Exception e) {
			throw new ServletException("self-test failed", e);
		}
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("name", result.getName());
		json.put("checkstep", result.getCheckstep());
		json.put("message", result.getMessage());
		rsp.setContentType("application/json; charset=UTF-8");
		rsp.getWriter().write(new ObjectMapper().writeValueAsString(json));
	}

	/**
	 * The first value of each request parameter.
	 */
	public HashMap<String, String> parameterToMap(HttpServletRequest req) {
		HashMap<String, String> map = new HashMap<String, String>();
		Enumeration<?> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			map.put(name, req.getParameter(name));
		}
		return map;
	}
}
