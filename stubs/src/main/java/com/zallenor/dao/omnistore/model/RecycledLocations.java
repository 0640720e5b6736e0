/* Stand-in for the maker's omnistore DAO library: a pair of storage locations no longer referenced, to be removed from storage later (table RecycledLocations). */
package com.zallenor.dao.omnistore.model;

public class RecycledLocations {

	private final String location1;
	private final String location2;
	private final boolean isFolder;

	public RecycledLocations(String location1, String location2, boolean isFolder) {
		this.location1 = location1;
		this.location2 = location2;
		this.isFolder = isFolder;
	}

	public String getLocation1() {
		return location1;
	}

	public String getLocation2() {
		return location2;
	}

	public boolean isFolder() {
		return isFolder;
	}
}
