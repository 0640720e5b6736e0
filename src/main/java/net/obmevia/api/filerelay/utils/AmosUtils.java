/*
 * Helpers for a remote file service: they check whether files exist, read their sizes and supply
 * an access token cached in the ServletContext. SMB paths are first mapped to the service's HTTP
 * URLs through the configured pattern. The token is fetched from the metadata servers with the API
 * key stored in the context and is replaced once it expires. The file calls need a token, normally
 * obtained from getAmosToken.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.RequestMDTokenRequest;
import com.zallenor.api.metadata.RequestMDTokenResponse;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIKey;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.ThreadUtils;
import com.zallenor.utils.log.Log4JUtils;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletContext;

import net.obmevia.api.FileRelayAPIConfig;

import org.apache.log4j.Logger;

public class AmosUtils {
	/**
	 * The logger is named after the class whose static initializer runs this, that is, AmosUtils
	 * itself.
	 */
	private static Logger log = Log4JUtils.getLogger(ThreadUtils
			.getCurrentStackElement().getClassName());

	/**
	 * The context attribute under which the API key is expected.
	 */
	private static String ATTR_API_KEY = APIKey.class.getName();

	/**
	 * An empty path list returns false without any remote call.
	 */
	public static boolean fileExists(AmberOSToken amosToken, String... smbPathArray)
			throws IOException, RestAPIException {
		if (0 == smbPathArray.length) {
			return false;
		}
		// The paths are copied so that the caller's array keeps its SMB paths while the copy holds
		// the HTTP URLs.
		String[] urlArr = Arrays.copyOf(smbPathArray, smbPathArray.length);

		for (int i = 0; i < urlArr.length; i++) {
			urlArr[i] = AmberOSUtils.smbPath2AmosHttpURL(
					FileRelayAPIConfig.AMOS_URL_PATTERN, smbPathArray[i]);
		}

		try {
			FileInfoResponse info = AmberOSFacade.getInstance(amosToken)
					.getFileInfo(urlArr);
			return info.getExists();
		} catch (RestAPIException e) {
			// A not-found return code means the file is absent, not that the call failed; any
			// other error propagates.
			if (e.getReturnCode() == ReturnCode.AMBERS_FLNOTF) {
				return false;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Unlike fileExists, an empty path list here is an error with the FLPATH code.
	 */
	public static long getFileSize(AmberOSToken amosToken, String... smbPathArray)
			throws RestAPIException {
		if (0 == smbPathArray.length) {
			throw new RestAPIException(ReturnCode.AMBERS_FLPATH,
					"input argument smbPathArray's length cann't be 0!");
		}
		String[] urlArr = Arrays.copyOf(smbPathArray, smbPathArray.length);

		for (int i = 0; i < urlArr.length; i++) {
			urlArr[i] = AmberOSUtils.smbPath2AmosHttpURL(
					FileRelayAPIConfig.AMOS_URL_PATTERN, smbPathArray[i]);
		}

		FileInfoResponse info = AmberOSFacade.getInstance(amosToken)
				.getFileInfo(urlArr);
		if (info.getExists()) {
			return info.getSize();
		}
		// A missing file raises FLNOTF, and the message lists the converted URLs.
		throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, StringUtils
				.strcat(new CharSequence[] { "file ", Arrays.asList(urlArr).toString(),
						" doesn't exist!" }));
	}

	/**
	 * Returns the cached token while it is still valid; otherwise it requests a new one and
	 * replaces the cached copy.
	 */
	public static AmberOSToken getAmosToken(ServletContext ctx)
			throws APIException, IOException {
		if (null == ctx) {
			throw new APIException(2,
					"input argument ServletContext is null, apiKey couldn't be empty!");
		}
		AmberOSToken token = (AmberOSToken) ctx.getAttribute(AmberOSToken.class
				.getName());

		// A token counts as expired once the current time reaches its expire time, so the check
		// uses >=.
		if ((token == null)
				|| (System.currentTimeMillis() >= token.getExpireTime())) {
			APIKey apiKey = (APIKey) ctx.getAttribute(ATTR_API_KEY);
			if ((null == apiKey) || (apiKey.getKeyBytes() == null)) {
				throw new APIException(2,
						"cann't find ApiKey within ServletContext!");
			}
			// The key bytes are decoded as UTF-8 to form the string the metadata request takes.
			String key = new String(apiKey.getKeyBytes(),"utf-8");
			RequestMDTokenResponse reqmdtkRsp = MetadataAPI.requestMDToken(
					FileRelayAPIConfig.HOST_METADATA_SERVERS,
					new RequestMDTokenRequest(), key);
			// The manager built from the same API key turns the returned duration into an absolute
			// expire time and goes with the token.
			MDTokenManagerImpl mdtkMgr = new MDTokenManagerImpl(apiKey);
			token = new AmberOSToken(reqmdtkRsp.getToken(),
					mdtkMgr.calcExpiredTime(reqmdtkRsp.getDuration()),
					WRLogKeySupplier.getInstance(), mdtkMgr);
			ctx.setAttribute(AmberOSToken.class.getName(), token);

			log.trace(StringUtils.objcat(new Object[] { "got amos token:",
					token }));
		}
		return token;
	}
}
