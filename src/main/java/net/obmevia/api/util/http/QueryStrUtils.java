/*
 * Kept only as a deprecated stub: its single method throws a RuntimeException on every call
 * instead of parsing a query string.
 */
package net.obmevia.api.util.http;

import java.util.Map;

/**
 * Map<String, String>只能保留其中一個
 * item=item1&item=item2
 * 只會擁有其中的1個
 */
@Deprecated
public class QueryStrUtils {
	@Deprecated
	public static Map<String, String> QueryParser(String queryString) {
		throw new RuntimeException("Map<String, String> will lost parameter when duplicate key. DO NOT USE. HttpUtil.parseQueryString instead");
	}
}
