/*
 * Turns the thumbnail request into typed values. pfd is Base64-decoded and then AES-decrypted into
 * a numeric file id, and st is the size. The preview parameter and the User-Agent header are kept
 * as they are. The file's row is loaded once in the constructor, so the getters only return cached
 * values.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ResizedPhotoRequest {

	private static final Logger log = Logger.getLogger(ResizedPhotoRequest.class);
	/**
	 * Shared by all requests and built once in the static block. A failure there is rethrown
	 * unchecked, which makes the class unusable.
	 */
	private static final AESCipher cipher;

	static {
		try {
			cipher = AESCipher.getInstance("AES_KEY_16_BYTES".getBytes());
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	private long fileId;
	private int sizeId;
	private String preview = "0";
	private UserFileTable userFile;
	private String userAgent;

	public ResizedPhotoRequest(HttpServletRequest req) {
		userAgent = req.getHeader("User-Agent");
		String tmpFileId = req.getParameter("pfd");// fileId
		String tmpSizeId = req.getParameter("st");// sizeId
		preview = req.getParameter("preview");
		log.info("pfd:" + tmpFileId + ", tmpSizeId:" + tmpSizeId + ", preview:" + preview);
		if (preview == null || preview.length() == 0) preview = "0";
		String decodedFileId = null;
		try {
			// A decrypt failure leaves decodedFileId null, which toLong turns into -1. Decrypted
			// text that is not a number, such as "abc", also gives -1.
			decodedFileId = new String(cipher.decrypt(Base64.decode(tmpFileId)));
		} catch (CryptoException e1) {
			log.error("Decode Error:" + e1.getMessage() + ", FileId:" + tmpFileId);
			e1.printStackTrace();
		}
		fileId = NumberUtils.toLong(decodedFileId, -1);
		sizeId = NumberUtils.toInt(tmpSizeId, 0);
		// A non-numeric or out-of-range st becomes 0 (for example "5" gives 0), so only 0, 1 or 2
		// remain.
		if (sizeId < 0 || sizeId > 2) sizeId = 0;
		if (fileId != -1) {
			try {
				// A SQL error leaves userFile null, which the servlet reports as file not found.
				userFile = UserFileTableDAO.GetUserFileByFileId(fileId);
			} catch (SQLException e) {
				log.error("Get UserFile Error:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public long getFileId() {
		return fileId;
	}

	public int getSizeId() {
		return sizeId;
	}

	public String getPreview() {
		return preview;
	}

	public UserFileTable getUserFile() {
		return userFile;
	}

	@Override
	public String toString() {
		return toDebugString(false);
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String toDebugString() {
		return toDebugString(true);
	}

	/**
	 * showAll chooses the file row's debug form over its plain toString form.
	 */
	public String toDebugString(boolean showAll) {
		StringBuilder msg = new StringBuilder();
		msg
		.append("FileId=").append(fileId)
		.append(", SizeId=").append(sizeId)
		.append(", Preview=").append(preview)
		.append(", UserAgent=").append(userAgent)
		.append(", UserFile=").append(userFile == null ? "null" : showAll ? userFile.toDebugString() : userFile.toString());
		return msg.toString();
	}
}
