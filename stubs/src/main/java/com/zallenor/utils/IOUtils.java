/*
 * Stand-in for the maker's utility library (com.zallenor.utils): stream copying (plain, bandwidth-limited,
 * ranged, or under an IOCopyCondition) and quiet closing, handing on to commons-io where it can. The copies
 * return the number of bytes copied and neither flush nor close the streams.
 */
package com.zallenor.utils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.input.BoundedInputStream;

public class IOUtils {

	/** Closes each non-null argument, ignoring failures. */
	public static void closeQuitely(Closeable... closeables) {
		org.apache.commons.io.IOUtils.closeQuietly(closeables);
	}

	public static long copyIO(InputStream in, OutputStream out) throws IOException {
		return org.apache.commons.io.IOUtils.copyLarge(in, out);
	}

	public static long copyIO(InputStream in, OutputStream out, int bufferSize) throws IOException {
		return org.apache.commons.io.IOUtils.copyLarge(in, out, new byte[bufferSize]);
	}

	/** Copies to the end of the input, letting the condition pace each chunk. */
	public static long conditionalCopyIO(InputStream in, OutputStream out, IOCopyCondition condition) throws IOException {
		byte[] buf = new byte[condition.getBufferSize()];
		long total = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
			condition.copied(total);
		}
		return total;
	}

	/** Copies to the end of the input at no more than bytesPerSecond. */
	public static long limitCopyIO(InputStream in, OutputStream out, long bytesPerSecond) throws IOException {
		return conditionalCopyIO(in, out, new IOCopyCondition.SpeedLimitCondition(bytesPerSecond, IOCopyCondition.DEFAULT_BUFFER_SIZE));
	}

	/**
	 * Skips start bytes of the input, then copies at most length bytes, at no more than bytesPerSecond
	 * (0 or less: no limit). An input shorter than start gives EOFException.
	 */
	public static long limitCopyRange(InputStream in, OutputStream out, long start, long length, long bytesPerSecond) throws IOException {
		long toSkip = start;
		while (toSkip > 0) {
			long skipped = in.skip(toSkip);
			if (skipped <= 0) {
				if (in.read() == -1) {
					throw new EOFException("input ends before offset " + start);
				}
				skipped = 1;
			}
			toSkip -= skipped;
		}
		return limitCopyIO(BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get(), out, bytesPerSecond);
	}
}
