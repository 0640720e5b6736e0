/*
 * Stand-in for the metadata server client's request for a new file location: the asking relay and the
 * storage type (null for the default).
 */
package com.zallenor.api.metadata;

public class NewFileRequest {

	final String relayId;

	/** The stand-in has one kind of storage: the storage type is not looked at. */
	public NewFileRequest(String relayId, Integer storageType) {
		this.relayId = relayId;
	}
}
