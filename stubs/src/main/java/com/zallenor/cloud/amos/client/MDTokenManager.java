/*
 * Stand-in for the AmberOS storage client's metadata token manager: what the storage client asks of
 * the caller's manager when the metadata token of an AmberOSToken has expired.
 */
package com.zallenor.cloud.amos.client;

import com.zallenor.http.api.APIException;

import java.io.IOException;

public interface MDTokenManager {

	/** The token to use now: a new one once originalExpiredTime has passed, else mdToken itself. */
	String renewMDToken(String mdToken, long originalExpiredTime) throws APIException, IOException;
}
