/*
 * Stand-in for the job relay client's job: a queue name and the message to put on it.
 */
package com.zallenor.server.api.jobrelay;

public class SubmitJobRequest {
	private final String queue;
	private final String message;

	public SubmitJobRequest(String queue, String message) {
		this.queue = queue;
		this.message = message;
	}

	public String getQueue() {
		return queue;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "SubmitJobRequest[queue=" + queue + ", message=" + message + "]";
	}
}
