/*
 * Stand-in for the event system "pearl" client's event: a type, its data and a routing key.
 */
package com.brireria.cloud.pearl;

import com.brireria.event.OmniEventAware;

public class Event {
	private final String type;
	private final OmniEventAware data;
	private final String key;

	public Event(String type, OmniEventAware data, String key) {
		this.type = type;
		this.data = data;
		this.key = key;
	}

	OmniEventAware getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Event[type=" + type + ", key=" + key + ", data=" + data + "]";
	}
}
