/*
 * Stand-in for the AmberOS ("amos") storage client's utilities. No storage cluster can be had here, so
 * the storage is one local folder, the storage root, named by the system property "amos.storage.root"
 * (created when missing).
 *
 * An SMB path \\host\share\dir\file is the file <root>/host/share/dir/file ('\' and '/' both separate).
 * An amos URL is made from a pattern with the placeholders {host} and {path}: for the pattern
 * "http://{host}/amos/file/{path}" the SMB path above gives "http://host/amos/file/share/dir/file".
 * The stand-in reads such a URL back as <root>/<URL host>/<URL path without its first two segments>,
 * so a pattern must put {host} as the URL's host and {path} after exactly two path segments
 * (like "/amos/file/", "/amos/files/", "/amos/proc/").
 */
package com.zallenor.cloud.amos;

import java.io.File;

public class AmberOSUtils {

	private static final String STORAGE_ROOT_PROPERTY = "amos.storage.root";

	/**
	 * Fills the pattern with the host and the rest of the SMB path. A value that is no SMB path
	 * (null, or an amos URL made already) is given back unchanged.
	 */
	public static String smbPath2AmosHttpURL(String pattern, String smbPath) {
		if (smbPath == null || !smbPath.startsWith("\\\\")) {
			return smbPath;
		}
		String rest = smbPath.substring(2).replace('\\', '/');
		int slash = rest.indexOf('/');
		String host = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "" : rest.substring(slash + 1);
		return pattern.replace("{host}", host).replace("{path}", path);
	}

	/** The storage root folder, created when missing. */
	private static File getStorageRoot() {
		File dir = new File(System.getProperty(STORAGE_ROOT_PROPERTY));
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file under the storage root for an SMB path or an amos URL; null for anything else.
	 */
	public static File toStorageFile(String smbPathOrUrl) {
		if (smbPathOrUrl == null) {
			return null;
		}
		String rel;
		if (smbPathOrUrl.startsWith("\\\\")) {
			rel = smbPathOrUrl.substring(2);
		} else {
			int scheme = smbPathOrUrl.indexOf("://");
			if (scheme < 0) {
				return null;
			}
			String rest = smbPathOrUrl.substring(scheme + 3);
			int slash = rest.indexOf('/');
			if (slash < 0) {
				return null;
			}
			String host = rest.substring(0, slash);
			int colon = host.indexOf(':');
			if (colon >= 0) {
				host = host.substring(0, colon);
			}
			// drop the two service segments, e.g. "amos/file"
			String path = rest.substring(slash + 1);
			for (int i = 0; i < 2; i++) {
				int s = path.indexOf('/');
				path = s < 0 ? "" : path.substring(s + 1);
			}
			rel = host + "/" + path;
		}
		File file = getStorageRoot();
		for (String part : rel.split("[\\\\/]+")) {
			if (part.length() > 0) {
				file = new File(file, part);
			}
		}
		return file;
	}

	/** The SMB path (\\host\share\...) of a file under the storage root. */
	public static String toSmbPath(File file) {
		String rel = getStorageRoot().getAbsoluteFile().toURI().relativize(file.getAbsoluteFile().toURI()).getPath();
		if (rel.endsWith("/")) {
			rel = rel.substring(0, rel.length() - 1);
		}
		return "\\\\" + rel.replace('/', '\\');
	}
}
