/*
 * Stand-in for the metadata server client's storage drive of a new path: its host and its share
 * ("\d$"), so that "\\" + host + drive is the drive's SMB path.
 */
package com.zallenor.api.metadata;

public class Path {

	private final String host;
	private final String drive;

	Path(String host, String drive) {
		this.host = host;
		this.drive = drive;
	}

	public String getHost() {
		return host;
	}

	public String getDrive() {
		return drive;
	}
}
