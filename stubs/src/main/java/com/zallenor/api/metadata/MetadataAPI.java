/*
 * Stand-in for the metadata server's client. No metadata server can be had here, so this is the server
 * itself, in process: it knows one storage host with two drives under the AmberOS storage root
 * (see com.zallenor.cloud.amos.AmberOSUtils), allocates a pair of storage locations on them (the pair
 * id is the two drive names, e.g. "12"), checks that a pair is available, and hands out metadata
 * tokens with a duration. The server list the callers pass names this server and is only checked to
 * be non-empty.
 */
package com.zallenor.api.metadata;

import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.APIException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class MetadataAPI {

	/** The storage host of both drives. */
	static final String HOST = "storage";
	/** The drive names; drive d is the share "d$" of HOST. */
	static final String[] DRIVES = { "1", "2" };
	/** How long a metadata token lives, in milliseconds. */
	static final long MD_TOKEN_DURATION = 30 * 60 * 1000L;

	private static final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();

	public static NewPathResponse newPath(List<String> servers, String relayId, Integer storageType) throws APIException, IOException {
		String pairId = DRIVES[0] + DRIVES[1];
		isAvailable(servers, pairId);
		ArrayList<Path> paths = new ArrayList<Path>();
		for (String drive : DRIVES) {
			paths.add(new Path(HOST, "\\" + drive + "$"));
		}
		return new NewPathResponse(paths, folderOf(relayId), newId(), pairId);
	}

	public static NewFileResponse newFile(List<String> servers, NewFileRequest request) throws APIException, IOException {
		String pairId = DRIVES[0] + DRIVES[1];
		isAvailable(servers, pairId);
		String tail = folderOf(request.relayId) + "\\" + newId();
		ArrayList<String> location = new ArrayList<String>();
		ArrayList<String> ip = new ArrayList<String>();
		for (String drive : DRIVES) {
			location.add("\\\\" + HOST + "\\" + drive + "$" + tail);
			ip.add(HOST);
		}
		return new NewFileResponse(0, pairId, location, ip);
	}

	/**
	 * Throws when the pair id does not name two different known drives, or when a drive folder
	 * can't be made or written.
	 */
	public static void isAvailable(List<String> servers, String pairId) throws APIException, IOException {
		checkServers(servers);
		List<String> drives = Arrays.asList(DRIVES);
		if (pairId == null || pairId.length() != 2 || pairId.charAt(0) == pairId.charAt(1)
				|| !drives.contains(pairId.substring(0, 1)) || !drives.contains(pairId.substring(1))) {
			throw new APIException(404, "storage pair " + pairId + " doesn't exist");
		}
		for (int i = 0; i < 2; i++) {
			File drive = driveFolder(pairId.substring(i, i + 1));
			if (!(drive.isDirectory() || drive.mkdirs()) || !drive.canWrite()) {
				throw new APIException(503, "storage drive " + drive + " of pair " + pairId + " is not available");
			}
		}
	}

	public static RequestMDTokenResponse requestMDToken(List<String> servers, RequestMDTokenRequest request, String key) throws APIException, IOException {
		checkServers(servers);
		if (key == null || key.length() == 0) {
			throw new APIException(2, "api key is empty");
		}
		long now = System.currentTimeMillis();
		tokens.values().removeIf(expiry -> expiry <= now);
		String token = newId();
		tokens.put(token, Long.valueOf(now + MD_TOKEN_DURATION));
		return new RequestMDTokenResponse(token, MD_TOKEN_DURATION);
	}

	/** Whether the token was handed out here and has not expired. */
	public static boolean isMDTokenValid(String token) {
		Long expiry = token == null ? null : tokens.get(token);
		return expiry != null && expiry.longValue() > System.currentTimeMillis();
	}

	private static File driveFolder(String drive) {
		return AmberOSUtils.toStorageFile("\\\\" + HOST + "\\" + drive + "$");
	}

	private static void checkServers(List<String> servers) throws IOException {
		if (servers == null || servers.isEmpty()) {
			throw new IOException("no metadata server given");
		}
	}

	private static String folderOf(String relayId) {
		return "\\" + (StringUtils.isBlank(relayId) ? "relay" : relayId.trim());
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
