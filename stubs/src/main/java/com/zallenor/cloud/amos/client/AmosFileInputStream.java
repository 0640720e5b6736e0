/*
 * Stand-in for the AmberOS storage client's download stream: reads a byte range of a stored file
 * (a file under the storage root, see AmberOSFacade).
 */
package com.zallenor.cloud.amos.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AmosFileInputStream extends InputStream {

	private final InputStream in;
	/** Bytes left to read, or -1 for up to the end of the file. */
	private long remaining;

	AmosFileInputStream(File file, long start, long end) throws IOException {
		FileInputStream fin = new FileInputStream(file);
		try {
			long skipped = 0;
			while (skipped < start) {
				long n = fin.skip(start - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
		} catch (IOException e) {
			fin.close();
			throw e;
		}
		this.in = fin;
		this.remaining = end < 0 ? -1 : Math.max(0, end - start);
	}

	@Override
	public int read() throws IOException {
		if (remaining == 0) {
			return -1;
		}
		int b = in.read();
		if (b >= 0 && remaining > 0) {
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (remaining == 0) {
			return -1;
		}
		if (remaining > 0 && len > remaining) {
			len = (int) remaining;
		}
		int n = in.read(b, off, len);
		if (n > 0 && remaining > 0) {
			remaining -= n;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
