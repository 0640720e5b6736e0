/*
 * Fetches metadata tokens from the metadata servers, signing the request with the API key as a
 * UTF-8 string, and decides when a held token must be replaced. renewMDToken and getExpiredTime
 * each compare the current time with the caller's expiry time and call refresh once it has been
 * reached. refresh stores a new expiry in mdTokenExpiredTime, which getExpiredTime returns
 * afterwards. Each call made after the expiry time has passed asks the servers again.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.RequestMDTokenRequest;
import com.zallenor.api.metadata.RequestMDTokenResponse;
import com.zallenor.cloud.amos.client.MDTokenManager;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.obmevia.api.FileRelayAPIConfig;

public class MDTokenManagerImpl implements MDTokenManager {

	private APIKey apiKey;
	/**
	 * Stays -1 until the first refresh on this instance; afterwards it holds epoch milliseconds
	 * half-way through the last fetched token's duration.
	 */
	private long mdTokenExpiredTime;
	
	public MDTokenManagerImpl(APIKey apiKey) {
		this.apiKey = apiKey;
		mdTokenExpiredTime = -1;
	}
	
	public String renewMDToken(String mdTokenStr, long originalExpiredTime) throws APIException, IOException {
		// The comparison includes equality, so a token whose expiry time is exactly now is
		// refreshed; before that the caller's token is returned with no network call.
		if (System.currentTimeMillis() >= originalExpiredTime) {
			return refresh();
		} else {
			return mdTokenStr;
		}
	}

	public long getExpiredTime(long originalExpiredTime) throws APIException, IOException {
		if (System.currentTimeMillis() >= originalExpiredTime)
			refresh();
		
		// Without a refresh this is the time stored by the last refresh, or originalExpiredTime
		// while this instance has none.
		return mdTokenExpiredTime == -1 ? originalExpiredTime : mdTokenExpiredTime;
	}

	/**
	 * Only computes a time from now and leaves mdTokenExpiredTime untouched.
	 */
	public long calcExpiredTime(long mdTokenLifeDuration) {
		return doCalcExpiredTime(mdTokenLifeDuration);
	}
	
	private String refresh() throws APIException, IOException {
		String key = null;
		try {
			key = new String(apiKey.getKeyBytes(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			// codes never run here
			e.printStackTrace();
		}
		
		String mdtkStr = null;
		RequestMDTokenResponse reqmdtkRsp = MetadataAPI.requestMDToken(
				FileRelayAPIConfig.HOST_METADATA_SERVERS, 
				new RequestMDTokenRequest(), 
				key);
		mdtkStr = reqmdtkRsp.getToken();
		// For a returned duration of 600000 ms, the stored expiry is now plus 300000 ms.
		this.mdTokenExpiredTime = doCalcExpiredTime(reqmdtkRsp.getDuration());
		return mdtkStr;
	}
	
	// the token is renewed after half of its life duration
	private long doCalcExpiredTime(long mdTokenLifeDuration) {
		// Integer division rounds down, so a duration of 3 gives now plus 1.
		return mdTokenLifeDuration/2 + System.currentTimeMillis();
	}
	
}
