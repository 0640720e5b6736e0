/*
 * Stand-in for the authentication broker client's section (a directory unit a user belongs to), known by its id.
 */
package com.zallenor.api.authenticationbroker;

public class SectionInfo {
	private final String id;

	public SectionInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
