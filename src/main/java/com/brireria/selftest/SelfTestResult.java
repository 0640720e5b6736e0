/*
 * Plain holder for the same three values that SelfTestManager's getters expose; unset fields stay
 * 0 and null, and nothing is validated.
 */
package com.brireria.selftest;

/**
 * Outcome of a self-test run: the step reported, its name and its message ("ok" when every step passed).
 */
public class SelfTestResult {
	private String name;
	private int checkstep;
	private String message;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCheckstep() {
		return checkstep;
	}

	public void setCheckstep(int checkstep) {
		this.checkstep = checkstep;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
