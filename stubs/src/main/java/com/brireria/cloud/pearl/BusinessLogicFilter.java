/*
 * Stand-in for the event system "pearl" client's filter hook: decides whether an event is sent on.
 */
package com.brireria.cloud.pearl;

import com.brireria.event.OmniEventAware;

public interface BusinessLogicFilter {
	boolean handle(OmniEventAware eventData) throws Exception;
}
