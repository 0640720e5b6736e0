/*
 * Stand-in for the maker's logging library (com.zallenor.utils.log): the kinds of user action written
 * to the action log. getAction() is the text stored in the log table: the constant's name without
 * "TYPE_" (so ActionType.valueOf("TYPE_" + stored) reads it back).
 */
package com.zallenor.utils.log;

public enum ActionType {
	TYPE_UPLOAD,
	TYPE_DOWNLOAD;

	public String getAction() {
		return name().substring("TYPE_".length());
	}
}
