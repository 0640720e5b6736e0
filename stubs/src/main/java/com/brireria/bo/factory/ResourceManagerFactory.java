/*
 * Stand-in for the maker's business-object library (resource manager factory): the business objects here need no
 * resources of their own, so init only logs the pool settings files it is given.
 */
package com.brireria.bo.factory;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class ResourceManagerFactory {
	private static final Logger log = Logger.getLogger(ResourceManagerFactory.class);
	private static final ResourceManagerFactory instance = new ResourceManagerFactory();

	public static ResourceManagerFactory getInstance() {
		return instance;
	}

	public void init(String[] proxoolConfigPaths) {
		log.info("resource manager pool settings: " + Arrays.toString(proxoolConfigPaths));
	}
}
