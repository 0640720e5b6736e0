/*
 * Stand-in for the job relay client's answer: the status (0 when the job was accepted) and the job's uuid.
 */
package com.zallenor.server.api.jobrelay;

public class SubmitJobResponse {
	private final int status;
	private final String jobuuid;

	public SubmitJobResponse(int status, String jobuuid) {
		this.status = status;
		this.jobuuid = jobuuid;
	}

	public int getStatus() {
		return status;
	}

	public String getJobuuid() {
		return jobuuid;
	}
}
