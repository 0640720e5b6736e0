/*
 * Writes the result of finishing an upload to the client as an XML document rooted at
 * finishbinaryupload. The document holds a status and, when set, a file id and a log message.
 * Fields come from a constructor or the setters. sendResponse must run last and only once, because
 * it closes the servlet output stream.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

public class FinishBinaryUploadResponse {
	private HttpServletResponse _response;
	private long _status = 999;
	private String _logMessage = null;
	private Long _fileId = null;
	private static final String rootName = "finishbinaryupload";

	
	
	/**
	 * Leaves the response null and the status at 999, so set_response must be called before
	 * sendResponse.
	 */
	public FinishBinaryUploadResponse() {

	}

	public FinishBinaryUploadResponse(HttpServletResponse response,
			long status) {
		this(response, status, null);
	}
	
	public FinishBinaryUploadResponse(HttpServletResponse response,
			long status, String logmsg) {
		this(response,status,-1, logmsg);
	}
	public FinishBinaryUploadResponse(HttpServletResponse response,
			long status, long fileId) {
		this(response,status,fileId, null);
	}

	public FinishBinaryUploadResponse(HttpServletResponse response,
			long status, long fileId ,String logmsg) {
		this._response = response;
		this._status = status;
		// Ids of zero or less, including the -1 passed by the shorter constructors, leave the id
		// null, so no fileid element is written. set_fileId can still store any value.
		if(fileId>0)
			this._fileId = fileId;
		this._logMessage = logmsg;
	}

	public void set_response(HttpServletResponse _response) {
		this._response = _response;
	}

	public void set_status(long _status) {
		this._status = _status;
	}

	public void set_logMessage(String message) {
		this._logMessage = message;
	}
	public void set_fileId(Long id) {
		this._fileId = id;
	}	
	
	
	public String toString() {
		StringBuilder msg = new StringBuilder();

		msg.append("Status=").append(this._status).append(", FileId=")
				.append(this._fileId).append(", LogMessage=")
				.append(this._logMessage);

		return msg.toString();
	}

	public void sendResponse() throws IOException {
		Document doc = null;
		Element root = new Element(rootName);
		// Status is always written; fileid and logmessage follow in that order when present.
		root.addContent(new Element("status").setText(String
				.valueOf(_status)));

		if (_fileId != null) {
			root.addContent(new Element("fileid")
					.setText(String.valueOf(_fileId)));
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
