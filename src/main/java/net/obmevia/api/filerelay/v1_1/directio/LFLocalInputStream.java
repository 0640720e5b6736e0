/*
 * A thin delegate: size, skip, reads and close all pass straight to the wrapped
 * DualFileInputStream, and this class keeps no position or state of its own.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.zallenor.api.io.DualFileInputStream;

import java.io.IOException;

/**
 * The local-file counterpart of LFRemoteInputStream: reads a file on this machine (such as an
 * assembled older version) through a DualFileInputStream. Ranges are read by skipping to the start
 * of the range, so skip really moves through the file.
 */
public class LFLocalInputStream extends LocationFacadeInputStream {

	private DualFileInputStream in;

	public LFLocalInputStream(final DualFileInputStream in) {
		this.in = in;
	}

	@Override
	public long getFileSize() {
		return in.getFileSize();
	}

	public long skip(long n) throws IOException {
		// A range reader should use the returned count, which is whatever the wrapped stream
		// actually skipped.
		return in.skip(n);
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	/**
	 * Closing this also closes the wrapped stream.
	 */
	public void close() throws IOException {
		in.close();
	}

}
