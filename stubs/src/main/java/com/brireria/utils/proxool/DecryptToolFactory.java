/*
 * Stand-in for the maker's Proxool helper (com.brireria.utils.proxool): makes the DecryptTool named by a
 * class name (a public no-argument constructor is needed).
 */
package com.brireria.utils.proxool;

public class DecryptToolFactory {

	public static DecryptTool getDecrypTool(String className) throws ReflectiveOperationException {
		return (DecryptTool) Class.forName(className).getConstructor().newInstance();
	}
}
