/*
 * Self-test check comparing the crossdomain request parameter with the configured value given to
 * the constructor.
 */
package com.brireria.selftest;

import java.util.HashMap;

public class CheckCrossdomain extends SelfTestCheck {
	private static final String CROSSDOMAIN = "crossdomain";
	private String crossdomain;

	@Override
	public String getName() {
		return "CheckCrossdomain";
	}

	public CheckCrossdomain(String crossdomain) {
		this.crossdomain = crossdomain;
	}

	@Override
	public boolean runcheck(HashMap<String, String> parameter) throws Exception {
		String expected = null;
		// Without the parameter it reports "skipped" and returns false; with it, it returns true
		// and the result is in the message.
		if ((expected = parameter.get(CROSSDOMAIN)) == null) {
			this.setMessage("skipped");
			return false;
		}
		// expected is already non-null here; a null configured value never matches.
		boolean flag = (expected != null && crossdomain != null && expected.equals(this.crossdomain)) ? true : false;
		this.setMessage(flag ? "ok" : new StringBuilder().append("expected crossdomain ").append(expected).append(" is not equals actual crossdomain ").append(crossdomain).toString());
		return true;
	}

	public void finish() {
	}
}
