/*
 * Stand-in for the AmberOS storage client's log key source: the storage client tags its log lines with
 * the key the caller supplies (the relay sets one per request).
 */
package com.zallenor.cloud.amos.client;

public interface LogKeySupplier {

	String getLogKey();
}
