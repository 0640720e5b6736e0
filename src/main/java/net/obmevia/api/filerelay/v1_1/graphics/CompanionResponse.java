/*
 * Writes a companion file's content to an HTTP response, either as a download or as an inline
 * preview. An instance holds the response, a model whose size becomes Content-Length, an optional
 * fallback name and the preview flag, all set by the constructors. SendResponseWithAll derives the
 * content type from the name's extension and encodes the name for Content-Disposition. When a time
 * is given it adds Last-Modified and ETag, then copies the stream and closes it along with the
 * response output. Outcomes, including any detected charset, come back in a CompanionResponseModel
 * rather than as exceptions.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.MimeTypeDAO;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

/**
 * Response Companion file
 */
public class CompanionResponse {
	/**
	 * Shared fallback used when the MIME table has no type for the extension or the name has none.
	 */
	private static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

	private static Logger log = Logger.getLogger(CompanionResponse.class);
	private HttpServletResponse rsp;
	private CompanionFileModal cpFile;
	private String rawFileName = null;
	private String preview;
	/**
	 * Only consulted in preview mode without an explicit charset.
	 */
	private boolean isAutoDetectCharset = false;

	public CompanionResponse(String fileName, int fileSize,
			HttpServletResponse rsp) {
		// The default preview value "0" sends the content as an attachment.
		this(fileName, fileSize, rsp, "0");
	}

	public CompanionResponse(String fileName, int fileSize,
			HttpServletResponse rsp, String preview) {
		// Builds a model that carries only the size, and keeps fileName as the fallback for sends
		// that pass no name.
		if (cpFile == null) {
			cpFile = new CompanionFileModal();
		}
		rawFileName = fileName;
		cpFile.setFileSize(fileSize);
		this.rsp = rsp;
		this.preview = preview;
	}

	public CompanionResponse(CompanionFileModal ufile, HttpServletResponse rsp) {
		this(ufile, rsp, "0");
	}

	public CompanionResponse(CompanionFileModal ufile, HttpServletResponse rsp,
			String preview) {
		// The given model is used directly; rawFileName stays null, so these instances need a name
		// passed at send time.
		cpFile = ufile;
		this.rsp = rsp;
		this.preview = preview;
	}

	public boolean isAutoDetectCharset() {
		return isAutoDetectCharset;
	}

	public void isAutoDetectCharset(boolean isAutoDetectCharset) {
		this.isAutoDetectCharset = isAutoDetectCharset;
	}

	/**
	 * Send a null content
	 * 
	 * @return
	 */
	public CompanionResponseModel SendResponseNone() {
		CompanionResponseModel crm = new CompanionResponseModel();
		String response = "";
		ByteArrayInputStream in = new ByteArrayInputStream(response.getBytes());
		try {
			// An empty body with zero length; an I/O failure is reported through the model, not
			// thrown.
			rsp.setIntHeader("Content-Length", 0);
			IOUtils.copyIO(in, rsp.getOutputStream());
			crm.isSucceed(true);

		} catch (IOException e) {
			crm.isSucceed(false);
			log.error("Response fail (none):" + e.getMessage());
			if (e instanceof ClientAbortException) {
				e.printStackTrace();
			}

		}
		return crm;
	}

	public CompanionResponseModel SendResponseWithUserAgent(InputStream in,
			String fileName, String userAgent, boolean isForceUrlEncode) {
		// This path sets no Last-Modified, ETag or explicit charset.
		return SendResponseWithAll(in, fileName, null, null, userAgent,
				isForceUrlEncode);
	}

	/**
	 * @param in
	 * @param fileName
	 * @param fileTime
	 *            , null for don't include this field
	 * @param charEncode
	 *            , null for UTF-8 when not previewing
	 * @param userAgent
	 * @return
	 */
	public CompanionResponseModel SendResponseWithAll(InputStream in,
			String fileName, Date fileTime, String charEncode,
			String userAgent, boolean isForceUrlEncode) {
		CompanionResponseModel crm = new CompanionResponseModel();
		BufferedInputStream bis = null;
		if (in instanceof BufferedInputStream) {
			bis = (BufferedInputStream) in;
		} else {
			bis = new BufferedInputStream(in);
		}

		OutputStream out = null;

		if (in != null) {
			try {
				if ((fileName == null) || (fileName.length() == 0)) {
					fileName = (rawFileName == null) ? "" : rawFileName;
				}

				String contentType = null;
				String ext = null;

				if ((fileName != null) && (fileName.trim().length() > 0)) {
					int pos = fileName.lastIndexOf(".");
					// Requiring pos > 0 means a leading dot is not an extension: "photo.jpg" gives
					// "jpg", but ".jpg" gives none.
					if (pos > 0) {
						ext = fileName.substring(pos + 1);
					}
				}

				if (ext != null) {
					contentType = MimeTypeDAO.getInstance()
							.getTypeNameFromCache(ext);
				}

				if ((contentType == null)
						|| (contentType.trim().length() == 0)) {
					contentType = MIMETYPES_FILE_TYPE_MAP
							.getContentType(fileName);
				}

				boolean isIE = ((userAgent != null) && (userAgent
						.toLowerCase().contains("msie")));

				if (isIE) {
					try {
						// For IE, spaces end up as %20: "my photo.jpg" encodes to "my+photo.jpg"
						// and then becomes "my%20photo.jpg".
						fileName = URLEncoder.encode(fileName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						StringBuilder msg = new StringBuilder();
						msg.append(
								"Doing url encode file name error:").append(
								e.getMessage());
						log.error(msg.toString(), e);
					}
					fileName = fileName.replace("+", "%20");
				} else if (!isIE && isForceUrlEncode) {
					// Other clients get plain URLEncoder output only when forced, so their spaces
					// stay "+".
					fileName = URLEncoder.encode(fileName, "UTF-8");
				}
				try {
					// The UTF-8 bytes are read back as ISO-8859-1, so each byte passes through the
					// header unchanged.
					fileName = new String(
							fileName.getBytes("UTF-8"),
							"ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Encoding file name to ISO-8859-1 error:")
							.append(e.getMessage());
					log.error(msg.toString(), e);
				}

				// Content-Length comes from the model's stored size, not from the stream, so the
				// two must agree.
				rsp.setHeader("content-length", "" + cpFile.getFileSize());

				if ((contentType != null) && (contentType.trim().length() > 0)) {
					rsp.setContentType(contentType);
				}

				// 設定最後修改日期，並且Etag值也採用同一個timestamp
				if (fileTime != null) {
					rsp.addHeader("Last-Modified",
							FileRelayAPIConfig.DATE_FORMAT_GMT.format(fileTime));
					// The ETag is the same instant as Last-Modified, given in epoch milliseconds.
					rsp.addHeader("ETag",
							String.valueOf(fileTime.getTime()));
				}

				// Any value other than "1" forces a download whose charset defaults to UTF-8.
				if (preview.equals("1")) {
					rsp.addHeader(
							"Content-Disposition",
							"inline; filename=\"" + fileName + "\"");

					if ((charEncode != null) && (charEncode.trim().length() > 0)) {
						rsp.setCharacterEncoding(charEncode);
					} else if (isAutoDetectCharset) {
						// Detection reads from the same buffered stream that is copied next.
						String charSet = FileTools.charSetDetect(bis);
						if (charSet != null) {
							rsp.setCharacterEncoding(charSet);
							crm.setCharSet(charSet);
						}
					}
				} else {
					if ((charEncode == null) || (charEncode.trim().length() == 0)) {
						charEncode = "UTF-8";
					}

					rsp.setCharacterEncoding(charEncode);
					rsp.addHeader(
							"Content-Disposition",
							"attachment; filename=\"" + fileName + "\"");
				}

				out = rsp.getOutputStream();
				IOUtils.copyIO(bis, out);
				crm.isSucceed(true);

			} catch (IOException e) {
				// Client aborts and other I/O errors only mark the model as failed.
				crm.isSucceed(false);
				log.error("Response Image Error:" + e.getMessage());
				if (e instanceof ClientAbortException) {
					e.printStackTrace();
				}

			} finally {
				// The caller's stream is consumed and closed once this returns.
				IOUtils.closeQuitely(bis, out);
			}
		}

		return crm;
	}

	/**
	 * succeed stays false until a copy completes; charSet is set only by auto-detection.
	 */
	public static class CompanionResponseModel {
		private boolean succeed = false;
		private String charSet = null;

		public boolean isSucceed() {
			return succeed;
		}

		public void isSucceed(boolean succeed) {
			this.succeed = succeed;
		}

		public String getCharSet() {
			return charSet;
		}

		public void setCharSet(String charSet) {
			this.charSet = charSet;
		}

	}
}
