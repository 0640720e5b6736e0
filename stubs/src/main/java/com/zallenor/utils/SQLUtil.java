/*
 * Stand-in for the maker's utility library (com.zallenor.utils): turns a SELECT into a paged one.
 * The result takes two more parameters after the query's own: the first and the last row number
 * (1-based, both included).
 */
package com.zallenor.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLUtil {
	private static final Pattern FIRST_SELECT = Pattern.compile("^\\s*SELECT\\s+", Pattern.CASE_INSENSITIVE);

	/**
	 * ROW_NUMBER() goes into the query's own select list (so orderBy may name its columns as the
	 * query does, qualified or bracketed), and an outer query keeps the rows RN BETWEEN ? AND ?.
	 */
	public static String dividSQLRows(String sql, String orderBy, boolean desc) {
		Matcher m = FIRST_SELECT.matcher(sql);
		if (!m.find()) {
			throw new IllegalArgumentException("not a SELECT statement: " + sql);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM (SELECT ROW_NUMBER() OVER (ORDER BY ").append(orderBy);
		sb.append(desc ? " DESC" : " ASC").append(") AS RN, ");
		sb.append(sql.substring(m.end()));
		sb.append(") AS PAGED_ROWS WHERE RN BETWEEN ? AND ? ORDER BY RN");
		return sb.toString();
	}
}
