/*
 * Stand-in for the maker's utility library (com.zallenor.utils): named, shared sets of IPv4 ranges.
 * Entries are "ip" or "a-b" (inclusive; a reversed range is swapped); entries that are not IPv4 are
 * skipped.
 */
package com.zallenor.utils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InetRange {
	private static final ConcurrentMap<String, InetRange> registry = new ConcurrentHashMap<String, InetRange>();

	private final List<long[]> ranges = new CopyOnWriteArrayList<long[]>();

	/** The range set registered under the name, created empty on first use. */
	public static InetRange getInetRange(String name) {
		return registry.computeIfAbsent(name, n -> new InetRange());
	}

	public void addIPRange(String range) {
		int dash = range.indexOf('-');
		long start;
		long end;
		if (dash >= 0) {
			start = TransUtils.Ip2long(range.substring(0, dash));
			end = TransUtils.Ip2long(range.substring(dash + 1));
		} else {
			start = TransUtils.Ip2long(range);
			end = start;
		}
		if (start < 0 || end < 0) {
			return;
		}
		ranges.add(new long[] { Math.min(start, end), Math.max(start, end) });
	}

	public boolean contains_ip(String ip) {
		long value = TransUtils.Ip2long(ip);
		if (value < 0) {
			return false;
		}
		for (long[] r : ranges) {
			if (value >= r[0] && value <= r[1]) {
				return true;
			}
		}
		return false;
	}
}
