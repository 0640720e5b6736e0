/*
 * Stand-in for the service portal client (the portal can't be had here): a state-change notice (the portal would
 * mail the user) is only logged.
 */
package com.zallenor.api.serviceportal;

import org.apache.log4j.Logger;

public class ServicePortalAPI {
	private static final Logger log = Logger.getLogger(ServicePortalAPI.class);

	public static void notifystatechange(String host, NotifystatechangeRequest req, boolean async) {
		log.info("notifystatechange to " + host + (async ? " (async): " : ": ") + req);
	}
}
