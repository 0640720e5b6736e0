/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): a request handed to the request
 * checks (headers and the rest read through to the wrapped request).
 */
package com.zallenor.http.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestWrapper extends HttpServletRequestWrapper {

	public HttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
