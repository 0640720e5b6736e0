/* Stand-in for the maker's utility library: a per-thread stopwatch whose named stages are written to the log. */
package com.brireria.utils;

import org.apache.log4j.Logger;

public class ACBenchTimer {
	private static final Logger log = Logger.getLogger(ACBenchTimer.class);
	private static final ThreadLocal<StringBuilder> stages = new ThreadLocal<StringBuilder>();
	private static final ThreadLocal<long[]> last = new ThreadLocal<long[]>();

	/** Starts the thread's timer under this name, dropping any stages of an earlier run. */
	public static void initAndStartThreadTimer(String name) {
		stages.set(new StringBuilder(name));
		last.set(new long[] { System.currentTimeMillis() });
	}

	/** Notes the time since the previous mark (or the start) under this stage name. */
	public static void markThreadTimer(String stage) {
		StringBuilder sb = stages.get();
		if (sb == null) {
			return;
		}
		long now = System.currentTimeMillis();
		sb.append(' ').append(stage).append('=').append(now - last.get()[0]).append("ms");
		last.get()[0] = now;
	}

	/** Writes the thread's stages to the log and ends the run. */
	public static void logThreadTimer() {
		StringBuilder sb = stages.get();
		if (sb != null) {
			log.info(sb);
		}
		stages.remove();
		last.remove();
	}
}
