/*
 * Holds a value together with its wrap time from System.currentTimeMillis, so callers can judge
 * staleness by getAge.
 */
package net.obmevia.api;

/**
 * A value with the time it was wrapped.
 */
public class TimeWrapper<V> {
	private final V value;
	private final long created;

	public TimeWrapper(V value) {
		this.value = value;
		this.created = System.currentTimeMillis();
	}

	public V getValue() {
		return value;
	}

	/**
	 * Milliseconds since the value was wrapped.
	 */
	public long getAge() {
		// Based on the wall clock, so changing the system clock shifts the age.
		return System.currentTimeMillis() - created;
	}
}
