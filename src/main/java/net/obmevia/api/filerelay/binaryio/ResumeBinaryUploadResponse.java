/*
 * Builds and writes the XML reply for a resume upload: a resumebinaryupload root with a status
 * element and, only when a log message is set, a logmessage element.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

public class ResumeBinaryUploadResponse {
	private HttpServletResponse _response;
	/**
	 * The 999 default never survives construction, because both constructors set the status.
	 */
	private long _status = 999L;
	private String _logMessage = null;

	private static final String rootName = "resumebinaryupload";

	public ResumeBinaryUploadResponse(HttpServletResponse response, long status) {
		this(response, status, null);
	}

	public ResumeBinaryUploadResponse(HttpServletResponse response, long status, String logMsg) {
		this._response = response;
		this._status = status;
		this._logMessage = logMsg;
	}

	public void setResponse(HttpServletResponse _response) {
		this._response = _response;
	}

	public void setStatus(long _status) {
		this._status = _status;
	}

	public void setLogMessage(String message) {
		this._logMessage = message;
	}

	public String toString() {
		StringBuilder msg = new StringBuilder();
		msg.append("Status=").append(this._status);
		msg.append(", LogMessage=").append(this._logMessage);
		return msg.toString();
	}

	/**
	 * Writes the document to the servlet output stream, then flushes and closes it, so a response
	 * object can send only once; ResumeBinaryUpload treats status 0 as success and otherwise
	 * passes the error code and message.
	 */
	public void sendResponse() throws IOException {
		Document doc = null;
		Element root = new Element(rootName);
		root.addContent(new Element("status").setText(String.valueOf(this._status)));
		if (this._logMessage != null) {
			root.addContent(new Element("logmessage").setText(this._logMessage));
		}
		doc = new Document(root);

		OutputStream out = this._response.getOutputStream();

		JDomXmlUtil.writeXML(doc, out);
		out.flush();
		out.close();
	}
}
