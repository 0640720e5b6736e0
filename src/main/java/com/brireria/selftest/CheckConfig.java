/*
 * Self-test check comparing the virus_scan_enable request parameter with
 * FileRelayAPIConfig.VIRUS_SCAN_ENABLE.
 */
package com.brireria.selftest;

import java.util.HashMap;

import net.obmevia.api.FileRelayAPIConfig;

public class CheckConfig extends SelfTestCheck {
	private static final String Virus_scan_enable="virus_scan_enable";
	@Override
	public String getName() {
		return "checkConfig";
	}

	@Override
	public  boolean runcheck(HashMap<String, String> parameter) throws Exception {
		boolean config = FileRelayAPIConfig.VIRUS_SCAN_ENABLE ;
		String virus_scan_enable = parameter.get(Virus_scan_enable);
		boolean check = true;

		// A missing parameter counts as true, and so does any value but "false" in any case, e.g.
		// "no". So with config false and no parameter, the message reports a mismatch with
		// expected = null.
		if( virus_scan_enable != null ){
			check = !virus_scan_enable.equalsIgnoreCase("false");
		}

		if( check != config){
			StringBuilder sb = new StringBuilder();
			sb.append(Virus_scan_enable).append(" not match config = ").append(config).append(" expected = ").append(virus_scan_enable);
			this.setMessage(sb.toString());
		}else{
			this.setMessage("ok");
		}
		return true;

	}

	@Override
	public void finish() {
	}
}
