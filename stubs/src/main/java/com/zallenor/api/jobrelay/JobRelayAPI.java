/*
 * Stand-in for the job relay client (the relay can't be had here): a submitted job is logged and accepted (status
 * 0, a new job uuid) when it names a queue and a message; otherwise it is refused with status 1.
 */
package com.zallenor.api.jobrelay;

import com.zallenor.server.api.jobrelay.SubmitJobRequest;
import com.zallenor.server.api.jobrelay.SubmitJobResponse;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JobRelayAPI {
	private static final Logger log = Logger.getLogger(JobRelayAPI.class);

	public static SubmitJobResponse submitJob(String host, String token, SubmitJobRequest req, boolean async) {
		if (StringUtils.isBlank(req.getQueue()) || StringUtils.isBlank(req.getMessage())) {
			log.warn("submitJob to " + host + " refused: " + req);
			return new SubmitJobResponse(1, null);
		}
		String jobuuid = UUID.randomUUID().toString();
		log.info("submitJob to " + host + (async ? " (async)" : "") + ": " + req + ", jobuuid=" + jobuuid);
		return new SubmitJobResponse(0, jobuuid);
	}
}
