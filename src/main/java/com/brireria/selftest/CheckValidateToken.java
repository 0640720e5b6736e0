/*
 * Self-test check that sends the fixed token "errortoken" to the service gateway and reports "ok"
 * only when validation fails with APIException error code 2.
 */
package com.brireria.selftest;

import com.zallenor.api.servicegateway.ServiceGatewayAPI;
import com.zallenor.api.servicegateway.ValidateTokenRequest;
import com.zallenor.http.api.APIException;

import java.util.HashMap;

public class CheckValidateToken extends SelfTestCheck {
	private String sg_host;
	
	public CheckValidateToken(String sg_host) {
		this.sg_host = sg_host;
	}
	@Override
	public String getName() {
		return "CheckValidateToken";
	}

	@Override
	public boolean runcheck(HashMap<String, String> parameter)
			throws Exception {
		String token = "errortoken";
		ValidateTokenRequest vtreq = new ValidateTokenRequest("", token);
		// If validateToken returns normally, status stays -1 and the check reports failure; other
		// exception types propagate.
		int status = -1;
		try {
			ServiceGatewayAPI.validateToken(sg_host, vtreq);
		} catch (APIException e) {
			status = e.getErrorCode();
		}
		this.setMessage(status == 2 ? "ok" : "failCheck Validate Token ");
		return true;
	}

	@Override
	public void finish() {
		
	}

}
