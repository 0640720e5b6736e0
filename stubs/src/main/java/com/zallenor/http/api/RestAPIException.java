/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): a failure answered by a REST server
 * (storage, metadata), carrying the server's ReturnCode.
 */
package com.zallenor.http.api;

public class RestAPIException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ReturnCode returnCode;

	public RestAPIException(ReturnCode returnCode, String message) {
		this(returnCode, message, null);
	}

	public RestAPIException(ReturnCode returnCode, String message, Throwable cause) {
		super(message, cause);
		this.returnCode = returnCode;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}
}
