/*
 * Reports the outcome of an upload by redirecting the browser to a status page whose query string
 * carries an error code plus the caller's folder, panel, display and file values. The constructors
 * either take the code and message separately or split them out of one combined message, and log
 * both at debug level. sendResponse then builds the redirect URL from those fields and sends it.
 */
package net.obmevia.api.filerelay;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ServletUploadResponse {
	private static Logger log =Logger.getLogger(ServletUploadResponse.class);
	private static String RESPONSE_URL = "/simpleshare/operations/uploadStatus.jsp?s=";
	private HttpServletResponse response =null;
	private String parent =null;
	private String panelId =null;
	private String folderDisplay =null;
	private String errCode = String.valueOf(999);
	private String errMsg = null;
	private long fileId = -1;

	public ServletUploadResponse(HttpServletResponse rsp, String errorMessage, String parent,String panel, String display) {
		this(rsp,errorMessage,parent,panel,display,-1);	
	}
	
	public ServletUploadResponse(HttpServletResponse rsp, String errorMessage, String parent,String panel, String display,long fileid) {
		this.response=rsp;
		this.errMsg = errorMessage;
		this.parent =parent;
		this.panelId =panel;
		this.folderDisplay=display;
		this.fileId = fileid;
		
		// A combined message such as "Error Code:12 message:disk full" gives Pos1=0 and Pos2=13,
		// so the code is "12" (from index 11) and the message is "disk full" (from index 22).
		// Without the "Error Code:" marker, the code stays "999" and the whole text is the
		// message.
		if(errorMessage!=null && errorMessage.length()>0){
			int Pos1 = errorMessage.indexOf("Error Code:");
			int Pos2 = errorMessage.indexOf(" message:");
			if(Pos1>=0){
				errCode = errorMessage.substring(Pos1+11,Pos2);
				errMsg = errorMessage.substring(Pos2+9);
			}			
		}
		
		StringBuilder err = new StringBuilder();
		err.append("Error Code:").append(errCode);
		err.append(", Error Message:").append(errMsg);
		log.debug(err.toString());
	}
	public ServletUploadResponse(HttpServletResponse rsp, String errCode,String errMsg, String parent,String panel, String display) {
		this(rsp,errCode,errMsg,parent,panel,display,-1);	
	}
	
	public ServletUploadResponse(HttpServletResponse rsp, String errCode,String errMsg, String parent,String panel, String display,long fileid) {
		this.response=rsp;
		this.parent =parent;
		this.panelId =panel;
		this.folderDisplay=display;
		this.errCode = errCode;
		this.errMsg = errMsg;
		this.fileId = fileid;
		StringBuilder err = new StringBuilder();
		err.append("Error Code:").append(errCode);
		err.append(", Error Message:").append(errMsg);
		log.debug(err.toString());
	}	
	
	public void sendResponse() throws IOException {
		this.sendResponse("");
	}
	
	public void sendResponse(String responseURL) throws IOException {
		log.debug("Send Correct Response");

			StringBuilder rspURL = new StringBuilder();
			// A null or blank argument falls back to RESPONSE_URL, while any other URL has the
			// code appended directly, so it must end where that value belongs. Null fields are
			// left out, and so is a fileId of zero or less. For example, code "12", parent "5",
			// display "x" and file 7 give
			// /simpleshare/operations/uploadStatus.jsp?s=12&f=5&d=x&n=7.
			rspURL.append((responseURL==null||responseURL.trim().length()==0)?RESPONSE_URL:responseURL).append(errCode);
			if(parent!=null){
				rspURL.append("&f=").append(parent);
			}
			if(panelId!=null){
				rspURL.append("&p=").append(panelId);
			}
			if(folderDisplay!=null){
				rspURL.append("&d=").append(folderDisplay);
			}
			if(fileId>0){
				rspURL.append("&n=").append(fileId);
			}
			log.info("rspURL:" + rspURL.toString());
			response.sendRedirect(rspURL.toString());
			
			response.flushBuffer();
	} 
}
