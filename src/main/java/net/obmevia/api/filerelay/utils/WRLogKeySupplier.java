/*
 * Singleton LogKeySupplier that keeps one log key per thread in a static ThreadLocal. getLogKey
 * returns null on a thread that has not called setLogKey.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.cloud.amos.client.LogKeySupplier;

public class WRLogKeySupplier implements LogKeySupplier {

	private static ThreadLocal<String> theLogKeyContainer = new ThreadLocal<String>();
	private static WRLogKeySupplier self = new WRLogKeySupplier();
	
	public static WRLogKeySupplier getInstance() {
		return self;
	}
	
	private WRLogKeySupplier() {
	}
	
	public String getLogKey() {
		return theLogKeyContainer.get();
	}

	/**
	 * The key stays on this thread until it is replaced, including across reuse of the thread from
	 * a pool.
	 */
	public void setLogKey(String logKey) {
		theLogKeyContainer.set(logKey);
	}

}
