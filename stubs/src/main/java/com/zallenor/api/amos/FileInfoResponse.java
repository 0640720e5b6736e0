/*
 * Stand-in for the AmberOS storage client's file info answer: whether the file exists and its size.
 */
package com.zallenor.api.amos;

public class FileInfoResponse {

	private final boolean exists;
	private final long size;

	public FileInfoResponse(boolean exists, long size) {
		this.exists = exists;
		this.size = size;
	}

	public boolean getExists() {
		return exists;
	}

	public long getSize() {
		return size;
	}
}
