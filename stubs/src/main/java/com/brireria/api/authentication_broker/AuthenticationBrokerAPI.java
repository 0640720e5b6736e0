/*
 * Stand-in for the authentication broker client (the directory-backed broker can't be had here): it knows no
 * sections, so every user belongs to none. The request is logged.
 */
package com.brireria.api.authentication_broker;

import com.zallenor.api.authenticationbroker.SectionInfo;
import com.zallenor.api.authenticationbroker.UserTraverseUpwardSectionRequest;
import com.zallenor.api.authenticationbroker.UserTraverseUpwardSectionResponse;
import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AuthenticationBrokerAPI {
	private static final Logger log = Logger.getLogger(AuthenticationBrokerAPI.class);

	public static UserTraverseUpwardSectionResponse userTraverseUpwardSection(String host, UserTraverseUpwardSectionRequest req)
		throws APIException, IOException {
		log.info("userTraverseUpwardSection at " + host + " for user " + req.getUserid() + ": no sections");
		return new UserTraverseUpwardSectionResponse(new ArrayList<SectionInfo>());
	}
}
