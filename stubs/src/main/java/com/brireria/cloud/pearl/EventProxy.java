/*
 * Stand-in for the event system "pearl" client (its message broker can't be had here): in-process. init creates
 * the configured business logic filter by class name; enqueued events pass through it and are logged.
 */
package com.brireria.cloud.pearl;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EventProxy {
	private static final Logger log = Logger.getLogger(EventProxy.class);
	private static volatile EventManager manager = new EventManager(null);

	/**
	 * Never throws: a filter that can't be created is logged, and events then pass unfiltered.
	 */
	public static void init(String uri, String filterClassName, Properties properties) {
		log.info("pearl event system at " + uri + ", filter " + filterClassName);
		BusinessLogicFilter filter = null;
		if (StringUtils.isNotBlank(filterClassName)) {
			try {
				filter = (BusinessLogicFilter) Class.forName(filterClassName.trim()).getDeclaredConstructor().newInstance();
			} catch (Exception | LinkageError e) {
				log.error("cannot create business logic filter " + filterClassName, e);
			}
		}
		manager = new EventManager(filter);
	}

	public static EventManager getEventManager() {
		return manager;
	}
}
