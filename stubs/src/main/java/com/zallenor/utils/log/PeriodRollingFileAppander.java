/*
 * Stand-in for the maker's logging library (com.zallenor.utils.log): a log4j appender that writes to a
 * new file every period. The period is given in minutes (less than 1 counts as 1); periods are counted
 * in local time, so a period that divides a day starts at local midnight and every period after. The
 * file for a period is
 *   <dir>/<prefix><start of the period formatted with datePattern><suffix>
 * e.g. dir "log/perf", datePattern ".yyyyMMdd-HHmm", prefix "directdownload", suffix ".plg", period 1 gives
 * log/perf/directdownload.20240131-0945.plg. Files are appended to (UTF-8); the directory is created.
 */
package com.zallenor.utils.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class PeriodRollingFileAppander extends AppenderSkeleton {
	private final File dir;
	private final SimpleDateFormat dateFormat;
	private final String prefix;
	private final String suffix;
	private final long periodMillis;

	private long currentStart = Long.MIN_VALUE;
	private Writer writer;

	public PeriodRollingFileAppander(String dir, String datePattern, String prefix, String suffix, long period) {
		this.dir = new File(dir);
		this.dateFormat = new SimpleDateFormat(datePattern);
		this.prefix = prefix;
		this.suffix = suffix;
		this.periodMillis = Math.max(period, 1) * 60000L;
		this.dir.mkdirs();
	}

	@Override
	protected void append(LoggingEvent event) {
		try {
			long start = periodStart(event.getTimeStamp());
			if (writer == null || start != currentStart) {
				closeWriter();
				File file = new File(dir, prefix + dateFormat.format(new Date(start)) + suffix);
				writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
				currentStart = start;
			}
			writer.write(layout.format(event));
			if (layout.ignoresThrowable()) {
				String[] lines = event.getThrowableStrRep();
				if (lines != null) {
					for (String line : lines) {
						writer.write(line);
						writer.write(System.getProperty("line.separator"));
					}
				}
			}
			writer.flush();
		} catch (IOException e) {
			errorHandler.error("Cannot write log file in " + dir, e, 0);
		}
	}

	private long periodStart(long time) {
		long offset = TimeZone.getDefault().getOffset(time);
		long local = time + offset;
		return local - Math.floorMod(local, periodMillis) - offset;
	}

	private void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				// the next file is opened anyway
			}
			writer = null;
		}
	}

	@Override
	public synchronized void close() {
		closed = true;
		closeWriter();
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}
}
