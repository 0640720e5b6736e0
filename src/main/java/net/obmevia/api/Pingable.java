/*
 * Declares a single no-argument ping operation for implementers to supply.
 */
package net.obmevia.api;

public interface Pingable {
	public void ping();
}
