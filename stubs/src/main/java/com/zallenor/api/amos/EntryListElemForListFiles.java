/*
 * Stand-in for the AmberOS storage client's entry list of a folder listing.
 */
package com.zallenor.api.amos;

import java.util.ArrayList;

public class EntryListElemForListFiles {

	private final ArrayList<EntryElemForListFiles> entry;

	public EntryListElemForListFiles(ArrayList<EntryElemForListFiles> entry) {
		this.entry = entry;
	}

	public ArrayList<EntryElemForListFiles> getEntry() {
		return entry;
	}
}
