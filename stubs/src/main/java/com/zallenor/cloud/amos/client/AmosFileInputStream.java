/*
 * Stand-in for the AmberOS storage client's download stream: reads a byte range of a stored file
 * (a file under the storage root, see AmberOSFacade), bounded by commons-io's BoundedInputStream.
 */
package com.zallenor.cloud.amos.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.input.ProxyInputStream;

public class AmosFileInputStream extends ProxyInputStream {

	/** Bytes start (inclusive) to end (exclusive); -1 for end reads to the end of the file. */
	AmosFileInputStream(File file, long start, long end) throws IOException {
		super(range(file, start, end));
	}

	private static InputStream range(File file, long start, long end) throws IOException {
		FileInputStream in = new FileInputStream(file);
		in.getChannel().position(start);
		return BoundedInputStream.builder().setInputStream(in).setMaxCount(end < 0 ? -1 : Math.max(0, end - start)).get();
	}
}
