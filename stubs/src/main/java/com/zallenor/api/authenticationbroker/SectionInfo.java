/*
 * Stand-in for the authentication broker client's section (a directory unit a user belongs to), known by its id.
 * The broker stand-in knows no sections, so none is ever made here.
 */
package com.zallenor.api.authenticationbroker;

public class SectionInfo {
	private String id;

	public String getId() {
		return id;
	}
}
