/*
 * Stand-in for the AmberOS storage client's token: the metadata token (handed out by the metadata
 * server stand-in, MetadataAPI) that storage calls carry, when it expires, where the log key of the
 * current request comes from, and who renews the metadata token.
 */
package com.zallenor.cloud.amos;

import com.zallenor.cloud.amos.client.LogKeySupplier;
import com.zallenor.cloud.amos.client.MDTokenManager;

public class AmberOSToken {

	private final String mdToken;
	private final long expireTime;
	private final LogKeySupplier logKeySupplier;
	private final MDTokenManager mdTokenManager;

	public AmberOSToken(String mdToken, long expireTime, LogKeySupplier logKeySupplier, MDTokenManager mdTokenManager) {
		this.mdToken = mdToken;
		this.expireTime = expireTime;
		this.logKeySupplier = logKeySupplier;
		this.mdTokenManager = mdTokenManager;
	}

	public String getMdToken() {
		return mdToken;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/** The log key of the current request, or null. */
	public String getLogKey() {
		return logKeySupplier == null ? null : logKeySupplier.getLogKey();
	}

	public MDTokenManager getMdTokenManager() {
		return mdTokenManager;
	}
}
