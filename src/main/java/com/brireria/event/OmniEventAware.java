/*
 * NewFsEntryEventData implements it by returning the account passed to its constructor.
 */
package com.brireria.event;

/**
 * Event data that names the account it concerns, so an event filter can judge it by the account's package.
 */
public interface OmniEventAware {
	long getAccount();
}
