/*
 * Authenticates a request by a numeric sid and a signature computed with that sid's progkey. The
 * two identityVerify methods differ only in where the sid and the authorization fields come from.
 * Both then run checkParameter, look up the sid in the map from SyncProgkeyDAO, run
 * checkStateAndApprove, and compare the sent signature with the one from
 * SGAlgorithm.checkHmacSha1. Each rejection is logged and thrown as APIException code 5.
 */
package net.obmevia.api.filerelay.utils;

import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.HttpRequestWrapper;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import net.obmevia.api.AccessLogFilter;
import net.obmevia.dao.omnistore.SyncProgkeyDAO;
import net.obmevia.dao.omnistore.modal.SIDData;

public class SidProgkeyAuthorizer {
	
    public void identityVerify(HttpRequestWrapper req, String userId) throws APIException {
        // Cookies come from the Cookie header. The Authorization header is split on commas into
        // named fields such as timestamp, nonce and signature.
        Map<String, Cookie> cookies = HttpUtil.toCookieMap(req.getHeader("Cookie"));
        Map<String, Cookie> authorization = HttpUtil.toCookieMap(req.getHeader("Authorization"), ",");
        Map<String, List<String>> params = HttpUtil.parseQueryString(req.getHeader("X-Omni-Parameter"));
        // The sid is read from the cookies or from the query string carried in the
        // X-Omni-Parameter header.
        String sid = AccessLogFilter.getValue("sid", cookies, params);

        // Malformed input is rejected here, before the key store is read.
        checkParameter(authorization, sid);
    	ThreadLocalLogger.getInstance().info("Authorization start sid(" + sid + ").");    	
        // The sid must be a key of this map, or the request fails with "sid is not existed."
        Map<String, SIDData> map_Sid_Data = SyncProgkeyDAO.getInstance().getKeyValue();
        if (map_Sid_Data.containsKey(sid)) {
            // State and user checks run before the signature check, so a disabled sid is refused
            // even when its signature is correct.
            checkStateAndApprove(map_Sid_Data.get(sid), userId);

            String signature_method = AccessLogFilter.getCookieValue("signature_method", authorization);
            String timestamp = AccessLogFilter.getCookieValue("timestamp", authorization);
            String nonce = AccessLogFilter.getCookieValue("nonce", authorization);
            String signature = AccessLogFilter.getCookieValue("signature", authorization);

            // The expected value depends on the request and the progkey stored for this sid, so a
            // signature made with another sid's key does not match.
            String expectedSignature = SGAlgorithm.checkHmacSha1(signature_method, timestamp, nonce, signature_method, ThreadLocalLogger.getInstance().getLogger(), req, map_Sid_Data.get(sid).getProgkey());
            // The match is exact and case-sensitive.
            if (!expectedSignature.equals(signature)) {
               	ThreadLocalLogger.getInstance().error(StringUtils.strcat(
        				"Calculating Signature Value is not match.(signature_method = ",
        				signature_method,
        				",timestamp = ",
        				timestamp,
        				",nonce = ",
        				nonce,
        				",signature = ",
        				signature,
        				")"));
                throw new APIException(5, "Calculating Signature Value is not match.");
            }
        } else {
           	ThreadLocalLogger.getInstance().error("sid is notexisted.");
            throw new APIException(5, "sid is not existed.");
        }
    }

    /**
     * Same checks as the header-based overload, but the sid and an encoded authorization string
     * are passed in as arguments, for example from a query string.
     */
    public void identityVerify(
    		HttpRequestWrapper req, 
    		String sid, 
    		String qryStrAuthorization, 
    		String userId) throws APIException {
		// isBlank treats null, empty and whitespace-only values alike, so " " is rejected here.
		if (org.apache.commons.lang.StringUtils.isBlank(sid)) {
			String msg = "sid cann't be empty!";
			ThreadLocalLogger.getInstance().error("sid cann't be empty!");
			throw new APIException(5, msg);
		}
		if (org.apache.commons.lang.StringUtils.isBlank(qryStrAuthorization)) {
			String msg = "Argument authorization is empty!";
			ThreadLocalLogger.getInstance().error("Argument authorization is empty!");
			throw new APIException(5, msg);
		}
		if (org.apache.commons.lang.StringUtils.isBlank(userId)) {
			String msg = "Argument userId is empty!";
			ThreadLocalLogger.getInstance().error("Argument userId is empty!");
			throw new APIException(5, msg);
		}
		String strAuthorization = null;
		try {
			// The argument is URL-decoded and then Base64-decoded. The resulting text is split on
			// commas in the same way as the Authorization header in the other overload.
			strAuthorization = Base64.decodeFastToString(URLDecoder.decode(qryStrAuthorization, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// no error here
			ThreadLocalLogger.getInstance().error(e);
			// The decode failure is wrapped with the same code 5 as every other rejection.
			throw new APIException(5, e);
		}
        Map<String, Cookie> authorization = HttpUtil.toCookieMap(strAuthorization, ",");

        checkParameter(authorization, sid);
    	ThreadLocalLogger.getInstance().info("Authorization start sid(" + sid + ").");    	
        Map<String, SIDData> map_Sid_Data = SyncProgkeyDAO.getInstance().getKeyValue();
        if (map_Sid_Data.containsKey(sid)) {
            checkStateAndApprove(map_Sid_Data.get(sid), userId);

            String signature_method = AccessLogFilter.getCookieValue("signature_method", authorization);
            String timestamp = AccessLogFilter.getCookieValue("timestamp", authorization);
            String nonce = AccessLogFilter.getCookieValue("nonce", authorization);
            String signature = AccessLogFilter.getCookieValue("signature", authorization);

            String expectedSignature = SGAlgorithm.checkHmacSha1(signature_method, timestamp, nonce, signature_method, ThreadLocalLogger.getInstance().getLogger(), req, map_Sid_Data.get(sid).getProgkey());
            if (!expectedSignature.equals(signature)) {
               	ThreadLocalLogger.getInstance().error(StringUtils.strcat(
        				"Calculating Signature Value is not match.(signature_method = ",
        				signature_method,
        				",timestamp = ",
        				timestamp,
        				",nonce = ",
        				nonce,
        				",signature = ",
        				signature,
        				")"));
                throw new APIException(5, "Calculating Signature Value is not match.");
            }
        } else {
           	ThreadLocalLogger.getInstance().error("sid is notexisted.");
            throw new APIException(5, "sid is not existed.");
        }
    }

    /**
     * An empty authorization map means no fields were parsed. The sid must parse as a long:
     * "12345" and "-5" pass, while "12a" and "99999999999999999999" (which overflows) fail as not
     * a number.
     */
    private static void checkParameter(Map<String, Cookie> authorization, String sid) throws APIException {
        if (authorization.size() == 0) {
           	ThreadLocalLogger.getInstance().error("Header authorization is null.");
            throw new APIException(5, "Header authorization is null.");
        }

        if (null == sid || sid.length() == 0) {
           	ThreadLocalLogger.getInstance().error("sid is null.");
            throw new APIException(5, "sid is null.");
        }

        try {
            Long.parseLong(sid);
        } catch (Exception e) {
           	ThreadLocalLogger.getInstance().error("sid is not number ", e);
            throw new APIException(5, "sid is not number", e);
        }
    }

    private static void checkStateAndApprove(SIDData sidData, String userId) throws APIException {
        // Any state other than 0 rejects the sid before the approval check runs.
        if (sidData.getState() != 0) {
           	ThreadLocalLogger.getInstance().error("state is not 0.");
            throw new APIException(5, "state is not 0.");
        }

        // a sid that is not approved only accepts the users in its list
        if (sidData.getAprove() != 1) {
            // A missing list, or a list with no id array, is treated the same as a user who is not
            // on the list.
            if (null == sidData.getUseridlist() || null == sidData.getUseridlist().getId()) {
               	ThreadLocalLogger.getInstance().error("this sid is not approve and this userid not in list.");
                throw new APIException(5, "this sid is not approve and this userid not in list.");
            }

            boolean isUserIdExisted = false;
            for (String m : sidData.getUseridlist().getId()) {
                // The comparison ignores case, so userId "Alice" matches the entry "ALICE".
                if (userId.equalsIgnoreCase(m)) {
                    isUserIdExisted = true;
                    break;
                }
            }

            if (!isUserIdExisted) {
               	ThreadLocalLogger.getInstance().error("this sid is not approve and this userid not in list.");
                throw new APIException(5, "this sid is not approve and this userid not in list.");
            }
        }
    }
}
