/*
 * Stand-in for the maker's HTTP API library (com.zallenor.http.api): an API failure with a numeric error
 * code (the status the relay answers). The ReturnCode some callers give to tell its cause is not kept:
 * nothing reads it back.
 */
package com.zallenor.http.api;

public class APIException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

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
		super(message, cause);
		this.errorCode = errorCode;
	}

	public APIException(int errorCode, String message, ReturnCode returnCode) {
		this(errorCode, message);
	}

	public APIException(int errorCode, Throwable cause, ReturnCode returnCode) {
		this(errorCode, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
