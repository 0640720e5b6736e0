/*
 * Stand-in for the maker's utility library (com.zallenor.utils): a condition that IOUtils.conditionalCopyIO
 * applies while copying: the buffer size, and a pause after each chunk that holds the copy to a
 * bandwidth (bytes per second).
 */
package com.zallenor.utils;

import java.io.IOException;
import java.io.InterruptedIOException;

public abstract class IOCopyCondition {
	static final int DEFAULT_BUFFER_SIZE = 8192;

	int getBufferSize() {
		return DEFAULT_BUFFER_SIZE;
	}

	/** Called after each chunk with the number of bytes copied so far. */
	abstract void copied(long total) throws IOException;

	/** Sleeps until the bytes paced since startMillis are within the bandwidth. */
	static void pace(long bytes, long startMillis, long bandwidth) throws IOException {
		if (bandwidth <= 0) {
			return;
		}
		long due = startMillis + bytes * 1000L / bandwidth;
		long wait = due - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("copy interrupted");
			}
		}
	}

	/** Holds the whole copy to the bandwidth. */
	public static class SpeedLimitCondition extends IOCopyCondition {
		private final long bandwidth;
		private final int bufferSize;
		private final long startMillis = System.currentTimeMillis();

		public SpeedLimitCondition(long bandwidth, int bufferSize) {
			this.bandwidth = bandwidth;
			this.bufferSize = bufferSize;
		}

		@Override
		int getBufferSize() {
			return bufferSize;
		}

		@Override
		void copied(long total) throws IOException {
			pace(total, startMillis, bandwidth);
		}
	}

	/** Copies the first sizeThreshold bytes at full speed and holds the rest to the bandwidth. */
	public static class SpeedLimitByLengthCondition extends IOCopyCondition {
		private final long bandwidth;
		private final long sizeThreshold;
		private long startMillis = -1;
		private long startBytes;

		public SpeedLimitByLengthCondition(long bandwidth, long sizeThreshold) {
			this.bandwidth = bandwidth;
			this.sizeThreshold = sizeThreshold;
		}

		@Override
		void copied(long total) throws IOException {
			if (total <= sizeThreshold) {
				return;
			}
			if (startMillis < 0) {
				startMillis = System.currentTimeMillis();
				startBytes = total;
				return;
			}
			pace(total - startBytes, startMillis, bandwidth);
		}
	}
}
