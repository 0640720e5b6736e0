/*
 * Stand-in for the maker's Proxool helper (com.brireria.utils.proxool): turns a stored (encrypted)
 * setting, such as a database password, into its plain text.
 */
package com.brireria.utils.proxool;

public interface DecryptTool {

	String decrypt(String value);
}
