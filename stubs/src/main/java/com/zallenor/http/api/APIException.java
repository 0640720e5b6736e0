/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): an API failure with a numeric error
 * code (the status the relay answers) and, when the caller gives one, the ReturnCode that tells its cause
 * (null otherwise).
 */
package com.zallenor.http.api;

public class APIException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;
	private final ReturnCode returnCode;

	/** An unexpected failure: code 999, the code the relay gives internal errors. */
	public APIException(Throwable cause) {
		this(999, cause);
	}

	public APIException(int errorCode, String message) {
		this(errorCode, message, (Throwable) null);
	}

	public APIException(int errorCode, Throwable cause) {
		this(errorCode, cause.getMessage(), cause);
	}

	public APIException(int errorCode, String message, Throwable cause) {
		this(errorCode, message, cause, null);
	}

	public APIException(int errorCode, String message, ReturnCode returnCode) {
		this(errorCode, message, null, returnCode);
	}

	public APIException(int errorCode, Throwable cause, ReturnCode returnCode) {
		this(errorCode, cause.getMessage(), cause, returnCode);
	}

	public APIException(int errorCode, String message, Throwable cause, ReturnCode returnCode) {
		super(message, cause);
		this.errorCode = errorCode;
		this.returnCode = returnCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}
}
