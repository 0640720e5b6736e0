/*
 * Decodes and checks the scrambled parameter of a download link. The sid selects a stored,
 * encrypted program key, which is decrypted with AESCipher; its text becomes the password for
 * AESEncryption, which decrypts the parameter into space-separated fields. The first field must
 * equal the sid and the fourth is an expiry time. From the token and file id, a path under the
 * direct-download API is built. Failures are APIExceptions: 225 for missing or malformed input, 5
 * for an unknown or mismatched sid, 3 for failed decryption and 219 for an expired link.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.servlet.ServletException;

import net.obmevia.dao.omnistore.SyncProgkeyDAO;
import net.obmevia.dao.omnistore.modal.SIDData;

import org.apache.commons.lang.StringUtils;

class EasyDownloadManager {
	
	static final String PARAM_SCRAMBLE_FILE = "sfp";
	static final String PARAM_SID = "dis";
	static final String PARAM_ERR_RESPONSE_URL = "u";
	
	/**
	 * At least this many fields are required, though only the first four are read.
	 */
	private static final int PARAMETER_COUNT = 5;

	private static final String PARAM_FILE_ID = "fi";
	private static final String encoding = "utf-8";

	private static final String TARGET_API = "/directdownload";
	
	static String[] fetchTokenAndTargetApiPath(String sid, String scrambleFileParam, 
		String respUrl) throws ServletException, IOException, APIException, GeneralSecurityException 
	{
		String[] paramArr = unscrambleParams(sid, scrambleFileParam);
		
		String unwrappedSid = paramArr[0];
		String token = paramArr[1];
		String fileId = paramArr[2];
		String expiredTimeStr = paramArr[3];
		
		// This check can only run after decryption, because the embedded sid exists only once the
		// parameter is unwrapped.
		compareSID(sid, unwrappedSid);
		
		ensureFileURLnotExpired(expiredTimeStr);
		
		String directDownloadApiPath = makeTargetAPIurl(sid, token, fileId, respUrl);
		return new String[]{token, directDownloadApiPath};
	}
	
	private static String[] unscrambleParams(String sid, String scrambleFileParam) throws UnsupportedEncodingException, IOException, APIException, GeneralSecurityException
	{
		if (StringUtils.isBlank(sid) || StringUtils.isBlank(scrambleFileParam)) {
			ThreadLocalLogger.getInstance().error("argument sid or scrambleFileParam not found!");
			throw new APIException(225, 
					"argument sid or scrambleFileParam not found!");
		}
		// space-separated: sid, token, fileId, expiredTime, ...
		String[] paramArr = unwrapParams(sid, scrambleFileParam);
 		// String.split drops trailing empty strings, so spaces at the end add no fields. Runs of
 		// spaces inside the text produce empty fields, and these count toward the minimum.
 		if (null == paramArr || paramArr.length < PARAMETER_COUNT ) {
			ThreadLocalLogger.getInstance().error("Incorrect number of parameters!");
			throw new APIException(225, 
					"Incorrect number of parameters!");
		}
		return paramArr;
	}
	
	private static String[] unwrapParams(String sid, String b64Params) 
		throws IOException, APIException, UnsupportedEncodingException, GeneralSecurityException 
	{
		String[] paramArr = null;
		String proprietaryAesCodedProgKey = getEncryptedProgKey(sid);
		try {
		    byte[] progKey = decryptByProprietaryAES(proprietaryAesCodedProgKey);

			// A new AESEncryption is created per call, so its shared Cipher is never used by two
			// requests at once.
			AESEncryption aes = new AESEncryption(new String(progKey, encoding));
			String rawParamsStr = aes.decrypt(b64Params);
			paramArr = rawParamsStr.split(" ");
		} catch (BadPaddingException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(3, e.getMessage());
		} catch (CryptoException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(3, e.getMessage());
		}
		return paramArr;
	}
	
	private static void compareSID(String sid, String unwrappedSid) throws APIException {
		if (StringUtils.isBlank(sid)) {
			ThreadLocalLogger.getInstance().error("argument sid or scrambleFileParam not found!");
			throw new APIException(225, 
					"argument sid or scrambleFileParam not found!");
		}
		if (!sid.equals(unwrappedSid)) {
			String err = String.format(
				"Parameter explicit SID %s is not equal to unwrapped SID %s !", sid, unwrappedSid);
			ThreadLocalLogger.getInstance().error(err);
			throw new APIException(5, err);
		}
	}
	
	private static void ensureFileURLnotExpired(String expiredTimeStr) throws APIException {
		try {
			// The value is read in the server's default time zone. parse reads only a leading
			// match and ignores any trailing text, and an expiry equal to the current time still
			// passes.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date expiredTime = sdf.parse(expiredTimeStr);
			if (expiredTime.before(new Date())) {
				ThreadLocalLogger.getInstance().error("URL of sharing file has expired!");
				throw new APIException(219, "URL of file has expired!");
			}
		} catch (ParseException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(225, "Format of argument expiredTime is invalid!");
		}
	}
	
	private static String getEncryptedProgKey(String aSid) throws IOException, APIException {
		// Looks the sid up in the map from SyncProgkeyDAO; an unknown sid is code 5.
		Map<String,SIDData> sid2InfoMap = SyncProgkeyDAO.getInstance().getKeyValue();
		SIDData sidInfo = sid2InfoMap.get(aSid);
		if (null == sidInfo) {
			ThreadLocalLogger.getInstance().error("Invalid SID!");
			throw new APIException(5, "Invalid SID!");
		}
		return sidInfo.getProgkey();
	}
	
	private static byte[] decryptByProprietaryAES(String b64edAEScoded) throws UnsupportedEncodingException, CryptoException {
        byte[] aesCoded = Base64.decode(b64edAEScoded);
        // The caller reads the decrypted bytes as UTF-8 and uses them as the AESEncryption
        // password.
        AESCipher cipher = AESCipher.getInstance("CHANGE_ME_AESKEY".getBytes(encoding));
        return cipher.decrypt(aesCoded);
	}
	
	private static String makeTargetAPIurl(String sid, String token, String fileId, String respUrl) throws UnsupportedEncodingException {
		String directDownloadApiPath = String.format("%s/%s/?%s=%s&%s=%s", 
			TARGET_API, token, PARAM_SID, sid, PARAM_FILE_ID, fileId);
		if (StringUtils.isNotBlank(respUrl)) {
			// Only the error address is URL-encoded, since it may itself contain ? and &. For
			// token T, sid S, file F and error page /err, the result is
			// /directdownload/T/?dis=S&fi=F&u=%2Ferr.
			directDownloadApiPath = String.format("%s&%s=%s", directDownloadApiPath, PARAM_ERR_RESPONSE_URL, URLEncoder.encode(respUrl, encoding));
		}
		return directDownloadApiPath;
	}
	
}
