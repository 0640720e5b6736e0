/*
 * Stand-in for the maker's Proxool helper (com.brireria.utils.proxool): sets up the connection pools
 * named in a Proxool XML file by handing on to Proxool's own JAXPConfigurator.
 */
package com.brireria.utils.proxool;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class ProxoolJAXPConfigurator {

	public static void configure(String path, boolean validate) throws ProxoolException {
		JAXPConfigurator.configure(path, validate);
	}
}
