/*
 * Writes the result of starting or resuming a binary upload as an XML document rooted at
 * initbinaryupload. The constructors form a chain, each adding one field to the one before, and
 * setters can change any field before sendResponse. sendResponse always emits the status, and
 * emits the transaction id, offset, checksum, file id and log message only when they are non-null.
 * It closes the servlet output stream, so it runs once and last.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

public class InitBinaryUploadResponse {
	private HttpServletResponse _response;
	private long _status = 999;
	private String _transId = null;
	/**
	 * Kept as a boxed Long so that an unset offset is left out of the reply, while an offset of 0
	 * is still written.
	 */
	private Long _offset = null;
	private String _logMessage = null;
	private String _orgChecksum= null;
	private Long _fileId = null;
	private static final String rootName = "initbinaryupload";
	
	
	public InitBinaryUploadResponse(HttpServletResponse response, long status) {
		this._response = response;
		this._status = status;
	}
	public InitBinaryUploadResponse(HttpServletResponse response, long status, String transId) {
		this(response,	status);
		this._transId = transId;
	}
	public InitBinaryUploadResponse(HttpServletResponse response, long status, String transId, String checksum) {
		this(response,	status,transId);
		this._orgChecksum = checksum; 
	}
	
	public InitBinaryUploadResponse(HttpServletResponse response, long status, String transId, long offset) {
		this(response,	status,transId);
		this._offset = offset; 
	}
	
	public InitBinaryUploadResponse(HttpServletResponse response, long status, String transId, long offset, String checksum) {
		this(response,	status,transId,offset);
		this._orgChecksum = checksum; 
	}
	
	/**
	 * The full chain sets status, transId, offset, checksum and fileId in turn; a null fileId
	 * leaves the fileid element out.
	 */
	public InitBinaryUploadResponse(HttpServletResponse response, long status, String transId, long offset, String checksum, Long fileId) {
		this(response,	status, transId, offset, checksum);
		this._fileId = fileId; 
	}
	public void setStatus(long _status) {
		this._status = _status;
	}
	public void setTransId(String id) {
		this._transId = id;
	}
	
	public void setOffset(long _offset) {
		this._offset = _offset;
	}
	
	public void setLogMessage(String message) {
		this._logMessage = message;
	}
	public void setOriginalChecksum(String checksum) {
		this._orgChecksum = checksum;
	}
	
	public void setFileId(Long id) {
		this._fileId = id;
	}
	
	/**
	 * The file id is not included in this text.
	 */
	public String toString() {
		StringBuilder msg = new StringBuilder();

		msg.append("Status=").append(this._status)
			.append(", TransactionId=").append(this._transId)
			.append(", OffSet=").append(this._offset)
			.append(", LogMessage=").append(this._logMessage)
			.append(", Original File Checksum=[").append(this._orgChecksum).append("]");

		return msg.toString();
	}
	
	public void sendResponse() throws IOException {
		
		Document doc = null;
		Element root = new Element(rootName);
		// Child elements are added in a fixed order: status, transid, offset, latestchecksum,
		// fileid, logmessage.
		root.addContent(new Element("status").setText(String.valueOf(_status)));

		if (_transId != null) {
			root.addContent(new Element("transid").setText(this._transId));
		}
		
		if (_offset != null) {
			root.addContent(new Element("offset").setText(String.valueOf(_offset)));
		}
		
		if (_orgChecksum != null) {
			// The stored original checksum goes out under the element name latestchecksum.
			root.addContent(new Element("latestchecksum").setText(this._orgChecksum));
		}

		if (_fileId != null) {
			root.addContent(new Element("fileid").setText(String.valueOf(_fileId)));
		}
		
		if (_logMessage != null) {
			root.addContent(new Element("logmessage").setText(this._logMessage));
		}
		
		doc = new Document(root);
		
		OutputStream out = _response.getOutputStream();
		JDomXmlUtil.writeXML(doc, out);
		out.flush();
		out.close();
	}
}
