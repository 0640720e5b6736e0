/*
 * Stand-in for the maker's utility library (com.zallenor.utils): current time as a SQL timestamp and
 * the compact day string ("yyyyMMdd", local time) that keys per-day records.
 */
package com.zallenor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static Timestamp getCurrentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	public static String formatCompatDateString(long millis) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
	}
}
