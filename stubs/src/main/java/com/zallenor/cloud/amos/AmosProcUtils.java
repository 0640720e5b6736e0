/*
 * Stand-in for the AmberOS processor client's utilities: makes the processor URL of a stored file from
 * the pattern of the config key environment.amos_processor_url, with the same {host}/{path} placeholders
 * as AmberOSUtils (e.g. "http://{host}/amos/proc/{path}").
 */
package com.zallenor.cloud.amos;

public class AmosProcUtils {

	public static String formatAmosURL(String pattern, String smbPath) {
		return AmberOSUtils.smbPath2AmosHttpURL(pattern, smbPath);
	}
}
