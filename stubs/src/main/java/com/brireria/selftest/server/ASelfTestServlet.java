/*
 * Stand-in for the maker's self-test library (servlet side): a GET runs the subclass's self-test and answers the
 * result as JSON {"name":..,"checkstep":..,"message":..}.
 */
package com.brireria.selftest.server;

import com.brireria.selftest.SelfTestResult;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
		rsp.setContentType("application/json; charset=UTF-8");
		PrintWriter out = rsp.getWriter();
		out.print("{\"name\":" + quote(result.getName()) + ",\"checkstep\":" + result.getCheckstep()
			+ ",\"message\":" + quote(result.getMessage()) + "}");
		out.flush();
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

	private static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
