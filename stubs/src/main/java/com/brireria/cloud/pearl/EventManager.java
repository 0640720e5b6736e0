/*
 * Stand-in for the event system "pearl" client: hands out enqueuers that share the configured filter.
 */
package com.brireria.cloud.pearl;

public class EventManager {
	private final BusinessLogicFilter filter;

	EventManager(BusinessLogicFilter filter) {
		this.filter = filter;
	}

	public EventEnqueuer createEventEnqueuer() {
		return new EventEnqueuer(filter);
	}
}
