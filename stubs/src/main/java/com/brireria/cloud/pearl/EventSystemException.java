/*
 * Stand-in for the event system "pearl" client's failure: an event that could not be enqueued.
 */
package com.brireria.cloud.pearl;

public class EventSystemException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
