/*
 * Stand-in for the metadata server client's answer to a new path request: the two drives of the pair
 * (host and "\d$" share), a folder (with a leading '\'), a file name and the pair id.
 */
package com.zallenor.api.metadata;

import java.util.ArrayList;

public class NewPathResponse {

	private final ArrayList<Path> path;
	private final String folder;
	private final String file;
	private final String pairid;

	NewPathResponse(ArrayList<Path> path, String folder, String file, String pairid) {
		this.path = path;
		this.folder = folder;
		this.file = file;
		this.pairid = pairid;
	}

	public ArrayList<Path> getPath() {
		return path;
	}

	public String getFolder() {
		return folder;
	}

	public String getFile() {
		return file;
	}

	public String getPairid() {
		return pairid;
	}
}
