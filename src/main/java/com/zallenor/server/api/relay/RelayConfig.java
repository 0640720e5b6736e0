package com.zallenor.server.api.relay;

import com.zallenor.utils.ConfigUtils;

import org.apache.commons.configuration.Configuration;

public interface RelayConfig {
    /**
     * Loaded once, when the interface is first used. The XML file path comes from the system
     * property com.zallenor.server.api.relay.config.
     */
    Configuration	conf				= ConfigUtils
																																	.loadXML(ConfigUtils
																																	.getSystemProperties()
                                                                                                                    .getString(
                                                                                                                    "com.zallenor.server.api.relay.config"));
}
