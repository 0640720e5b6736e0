/*
 * Stand-in for the metadata server client's answer to a new file request: a status (0 = ok), the pair
 * id, the two SMB paths of the new file and the hosts of its two drives.
 */
package com.zallenor.api.metadata;

import java.util.ArrayList;

public class NewFileResponse {

	private final int status;
	private final String pairid;
	private final ArrayList<String> location;
	private final ArrayList<String> ip;

	NewFileResponse(int status, String pairid, ArrayList<String> location, ArrayList<String> ip) {
		this.status = status;
		this.pairid = pairid;
		this.location = location;
		this.ip = ip;
	}

	public int getStatus() {
		return status;
	}

	public String getPairid() {
		return pairid;
	}

	public ArrayList<String> getLocation() {
		return location;
	}

	public ArrayList<String> getIp() {
		return ip;
	}
}
