/*
 * Ends a direct-download request by redirecting the client to a status page, with the result code
 * in the fe query parameter.
 */
package net.obmevia.api.filerelay.directio;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DirectDownloadResponse {

    private static Logger log = Logger.getLogger(DirectDownloadResponse.class);
    public static final String RESPONSE_URI = "/simplemessage/";
    private int status = 999;
    private HttpServletResponse rsp;
    private String uuid = "";

    public DirectDownloadResponse(HttpServletResponse rsp, int status) {
        this.rsp = rsp;
        this.status = status;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void sendResponse() throws IOException {
        sendResponse(null);
    }

    public void sendResponse(String resURI) throws IOException {
        log.debug("Send Correct Response");
        
        String uri = resURI;
        if(uri != null) {
            uri = uri.trim();
            if(uri.length() == 0) {
                uri = null;
            } else {
                if(!uri.endsWith("/")) {
                    uri += "/";
                }
                if(!uri.startsWith("http://") &&
                   !uri.startsWith("https://") &&
                   !uri.startsWith("/")) {
                    uri = "http://" + uri;
                }
            }
        }
        
        StringBuilder rspURL = new StringBuilder();
        rspURL.append(uri == null? RESPONSE_URI : uri);
        rspURL.append("?fe=").append(status);
        log.debug(uuid + "rspURL:" + rspURL.toString());
        // sendRedirect commits the response, so nothing may be written to it afterwards;
        // flushBuffer then pushes it out.
        rsp.sendRedirect(rspURL.toString());
        rsp.flushBuffer();
    }
}
