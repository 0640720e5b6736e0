/*
 * Base for checks run by SelfTestManager, which clears the message before each runcheck and calls
 * finish afterwards, even when runcheck throws.
 */
package com.brireria.selftest;

import java.util.HashMap;

/**
 * One step of a self-test. runcheck reports its outcome through setMessage ("ok" when it passed) and returns
 * false when the step was skipped.
 */
public abstract class SelfTestCheck {
	private String message;

	public abstract String getName();

	public abstract boolean runcheck(HashMap<String, String> parameter) throws Exception;

	public abstract void finish();

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
