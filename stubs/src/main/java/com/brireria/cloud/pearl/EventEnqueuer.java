/*
 * Stand-in for the event system "pearl" client's enqueuer: in-process, an event passes through the business logic
 * filter (if one is configured) and, if accepted, is logged instead of being sent to a broker.
 */
package com.brireria.cloud.pearl;

import org.apache.log4j.Logger;

public class EventEnqueuer {
	private static final Logger log = Logger.getLogger(EventEnqueuer.class);
	private final BusinessLogicFilter filter;

	EventEnqueuer(BusinessLogicFilter filter) {
		this.filter = filter;
	}

	public void enqueueEvent(Event event) throws EventSystemException {
		boolean accepted;
		try {
			accepted = filter == null || filter.handle(event.getData());
		} catch (Exception e) {
			throw new EventSystemException("filter failed on " + event, e);
		}
		if (accepted) {
			log.info("enqueued " + event);
		} else {
			log.debug("filtered out " + event);
		}
	}

	public void close() {
	}
}
