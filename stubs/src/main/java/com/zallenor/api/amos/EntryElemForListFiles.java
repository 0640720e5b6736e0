/*
 * Stand-in for the AmberOS storage client's entry of a folder listing: the file name and its SMB path.
 */
package com.zallenor.api.amos;

public class EntryElemForListFiles {

	private final String name;
	private final String location;

	public EntryElemForListFiles(String name, String location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}
}
