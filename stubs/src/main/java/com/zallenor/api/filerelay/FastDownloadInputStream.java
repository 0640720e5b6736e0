/*
 * Stand-in for the remote file relay's download of a whole file: the current version, read as
 * VersionDownloadInputStream reads it. The flag the callers pass is not looked at.
 */
package com.zallenor.api.filerelay;

import com.zallenor.api.servicegateway.Token;
import com.zallenor.http.api.APIException;

public class FastDownloadInputStream extends VersionDownloadInputStream {

	public FastDownloadInputStream(Token token, long fileId, boolean flag) throws APIException {
		super(token, fileId, 0, "");
	}
}
