/*
 * Makes an id from the Unix time in whole seconds, a hyphen, then a random UUID's 32 hex digits
 * without dashes.
 */
package net.obmevia.api.util;

import java.util.UUID;

public class GenerateMessageId {
	public static String Generate() {
		
		long currTime = System.currentTimeMillis() / 1000;
		
		StringBuilder buf = new StringBuilder(String.valueOf(currTime));
		buf.append('-').append( UUID.randomUUID().toString().replace("-", "") );

		return buf.toString();
	}
	
}
