/*
 * Streams a file body to a servlet response, with headers taken from a UserFileTable: content
 * type, length, disposition, character encoding and, optionally, Last-Modified and ETag. The
 * constructors fix the file record, the response and the preview flag. SendResponseWithAll then
 * resolves the name and MIME type, writes the headers, copies the input stream to the output and
 * closes both ends. The auto-detect flag must be set before sending, and it only matters for
 * inline previews that have no explicit encoding.
 */
package net.obmevia.api.filerelay.graphics;

import com.zallenor.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.MimeTypeDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;
import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

public class ResizedPhotoResponse {
	private static Logger log = Logger.getLogger(ResizedPhotoResponse.class);
	private HttpServletResponse rsp;
	private UserFileTable userFile;
	/**
	 * "1" selects inline display; any other value sends the file as an attachment.
	 */
	private String preview;

	private boolean isAutoDetectCharset = false;
	
	public ResizedPhotoResponse(String fileName, int fileSize,
			HttpServletResponse rsp) {
		this(fileName, fileSize, rsp, "0");
	}
	
	/**
	 * Builds a fresh record that holds only the raw name and size, so getFileextension on it has
	 * nothing set by this constructor.
	 */
	public ResizedPhotoResponse(String fileName, int fileSize,
			HttpServletResponse rsp, String preview) {
		if (userFile == null)
			userFile = new UserFileTable();
		
		userFile.setRawfilename(fileName);
		userFile.setFilesize(fileSize);
		this.rsp = rsp;
		this.preview = preview;
	}

	public ResizedPhotoResponse(UserFileTable ufile,
			HttpServletResponse rsp) {
		this(ufile,rsp, "0");
	}
	
	public ResizedPhotoResponse(UserFileTable ufile,
			HttpServletResponse rsp, String preview) {
		this.userFile = ufile;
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
	 * Sends an empty body with an explicit zero Content-Length and reports success as a boolean
	 * instead of throwing.
	 */
	public boolean SendResponseNone() {
		boolean ret = false;

		String response = "";
		ByteArrayInputStream in = new ByteArrayInputStream(response.getBytes());
		try {
			rsp.setIntHeader("Content-Length", 0);
			IOUtils.copyIO(in, rsp.getOutputStream());
			ret = true;
		} catch (IOException e) {
			log.error("Response fail (none):" + e.getMessage());
			if(e instanceof ClientAbortException){
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public boolean SendResponseWithUserAgent(InputStream in, 
			String fileName, String userAgent) {
		return SendResponseWithAll(in,fileName,null,null,userAgent);
	}

	/**
	 * 
	 * @param in
	 * @param fileName
	 * @param fileTime Last-Modified
	 * @param charEncode
	 * @param userAgent
	 * @return
	 */
	public boolean SendResponseWithAll(InputStream in, 
			String fileName, Date fileTime, String charEncode,String userAgent) {
		// A null stream returns false before any header is written, so the caller can still send
		// another response.
		if ( in == null)
			return false;
		try {
			// A blank name falls back to the record's raw file name.
			if (fileName == null || fileName.length() == 0)
				fileName = this.userFile.getRawfilename();
			
			String ext = this.userFile.getFileextension();
			MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
			// The MIME type comes first from the cached extension table; if that is blank, the JDK
			// name-based map guesses one from the file name.
			String contentType = MimeTypeDAO.getInstance().getTypeNameFromCache(ext);
			if (contentType == null || contentType.trim().length()==0)
				contentType = mimetypesFileTypeMap.getContentType(fileName);
			
			// For user agents containing "msie", the name is percent-encoded as UTF-8, and the '+'
			// that URLEncoder produces for spaces becomes %20, so "a b.jpg" is sent as
			// "a%20b.jpg".
			if (userAgent != null && userAgent.toLowerCase().contains("msie")) {
				// encode the file name of download
				try {
					fileName = URLEncoder.encode(fileName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					StringBuilder msg = new StringBuilder();
					msg.append("Doing url encode file name error:").append(
							e.getMessage());
					log.error(msg.toString(), e);
				}
				fileName = fileName.replace("+", "%20");
			}
			// Re-reading the UTF-8 bytes as ISO-8859-1 gives one char per byte, so the raw UTF-8
			// bytes go out in the header; "é" becomes two chars.
			try {
				fileName = new String(fileName.getBytes("UTF-8"),
						"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				StringBuilder msg = new StringBuilder();
				msg.append("Encoding file name to ISO-8859-1 error:").append(
						e.getMessage());
				log.error(msg.toString(), e);
			}
			// The length comes from the record's stored size, not from the stream, so the two must
			// agree for the client to read the body correctly.
			rsp.setHeader("content-length", ""
					+ this.userFile.getFilesize());
			rsp.setContentType(contentType);
			if (fileTime != null){
				rsp.addHeader("Last-Modified", FileRelayAPIConfig.DATE_FORMAT_GMT
						.format(fileTime));
				// The ETag is the modification time in epoch milliseconds, so it changes exactly
				// when Last-Modified does.
				rsp.addHeader("ETag", String.valueOf(fileTime.getTime()));
			}
			// Wrapping in BufferedInputStream gives the mark/reset support the charset detector
			// relies on, so the bytes it samples are still copied afterwards.
			BufferedInputStream bis = null;
			if (in instanceof BufferedInputStream)
				bis = (BufferedInputStream) in;
			else
				bis = new BufferedInputStream(in);
			
			if (this.preview.equals("1")) {
				rsp.addHeader("Content-Disposition", "inline; filename=\""
						+ fileName + "\"");
				// An explicit encoding wins; detection runs only when none is given and
				// auto-detect is on.
				if (charEncode != null && charEncode.trim().length() > 0)
					rsp.setCharacterEncoding(charEncode);
				else if (isAutoDetectCharset) {
					String charSet = null;
					CharsetDetector detect = new CharsetDetector();
					detect.setText(bis);
					// Matches are scanned in detector order, and the first UTF-8 or BIG5 candidate
					// is chosen even if another charset ranks higher.
					for (CharsetMatch cm : detect.detectAll()) {
						
						if ("UTF-8".equals(cm.getName().toUpperCase())){
							charSet = cm.getName();	
							break;
						}else if ("BIG5".equals(cm.getName().toUpperCase())){
							charSet=cm.getName();
							break;
						}
						
					}
					// With neither preferred charset among the matches, the detector's single best
					// guess is used.
					if (charSet == null)
						charSet = detect.detect().getName();
					rsp.setCharacterEncoding(charSet);
				}
			} else {
				// Attachments default to UTF-8 when no encoding is given.
				if (charEncode == null || charEncode.trim().length() == 0)
					charEncode = "UTF-8";
				rsp.setCharacterEncoding(charEncode);
				rsp.addHeader("Content-Disposition",
						"attachment; filename=\"" + fileName + "\"");
			}
			// The output is flushed and closed before the input streams, so the client gets the
			// full body even if closing the source later fails.
			IOUtils.copyIO(bis, rsp.getOutputStream());
			rsp.getOutputStream().flush();
			rsp.getOutputStream().close();
			rsp.flushBuffer();
			bis.close();
			in.close();
			return true;
		} catch (IOException e) {
			log.error("Response Image Error:" + e.getMessage());
			if(e instanceof ClientAbortException){
				e.printStackTrace();
			}
			return false;
		}
	
	}
}
