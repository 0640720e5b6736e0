/*
 * Stand-in for the AmberOS storage client's folder listing answer: the list of entries.
 */
package com.zallenor.api.amos;

public class ListFilesResponse {

	private final EntryListElemForListFiles entrylist;

	public ListFilesResponse(EntryListElemForListFiles entrylist) {
		this.entrylist = entrylist;
	}

	public EntryListElemForListFiles getEntrylist() {
		return entrylist;
	}
}
