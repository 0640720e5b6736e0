/*
 * Reports the result of a direct upload in one of two ways: as a redirect carrying query
 * parameters, or as a small XML document written to a response stream. Status defaults to 999 and
 * the file id to -999 until a constructor supplies them. The optional folder fields and a positive
 * file id are added only when present.
 */
package net.obmevia.api.filerelay.directio;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class DirectUploadResponse {
    private static Logger log = Logger.getLogger(DirectUploadResponse.class);

    private HttpServletResponse response;
    private String panelId;
    private String folderDisplay;
    /**
     * -999 means no file id. Both output forms treat it differently: the redirect omits n for any
     * value not above zero, and the XML includes fileid only for status 0.
     */
    private long fileId = -999;
    private String parent;
    private int status = 999;
    private String uuid = "";

    public DirectUploadResponse(HttpServletResponse rsp, int status) {
        this.response = rsp;
        this.status = status;
    }

    public DirectUploadResponse(HttpServletResponse rsp, int status, String parent, String panelId, String folderDisplay) {
        this(rsp, status, parent, panelId, folderDisplay, -999);
    }

    public DirectUploadResponse(HttpServletResponse rsp, int status, String parent, String panelId, String folderDisplay, long fileId) {
        this.response = rsp;
        this.status = status;
        this.parent = parent;
        this.panelId = panelId;
        this.folderDisplay = folderDisplay;
        this.fileId = fileId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public void sendResponse() throws IOException {
        // The shorter overloads pass an empty URL, so the redirect target is just the query string
        // starting with ?s=.
        sendResponse("");
    }

    public void sendResponse(String responseURL) throws IOException {
        sendResponse(responseURL, "");
    }

    public void sendResponse(String responseURL, String URI) throws IOException {
        log.debug("Send Correct Response");
        
        StringBuilder rspURL = new StringBuilder();
        // responseURL is appended unchanged, with no normalization, before ?s=. Example: status 0,
        // parent 12 and fileId 77 give responseURL?s=0&f=12&n=77.
        rspURL.append(responseURL);
        rspURL.append("?s=").append(status);
        // Text fields are URL-encoded as UTF-8 and skipped when null or blank.
        if(parent != null && parent.trim().length() > 0) {
            rspURL.append("&f=").append(URLEncoder.encode(parent, "UTF-8"));
        }
        if(panelId != null && panelId.trim().length() > 0) {
            rspURL.append("&p=").append(URLEncoder.encode(panelId, "UTF-8"));
        }
        if(folderDisplay != null && folderDisplay.trim().length() > 0) {
            rspURL.append("&d=").append(URLEncoder.encode(folderDisplay, "UTF-8"));
        }
        if(fileId > 0) {
            rspURL.append("&n=").append(fileId);
        }
        log.debug(uuid + "rspURL:" + rspURL.toString());
        response.sendRedirect(rspURL.toString());
        response.flushBuffer();
    }

    /**
     * Writes to the rsp argument, not the stored response. Example: status 0, fileId 77 and name
     * a.txt yield a directupload element holding status 0, fileid 77 and rawfilename a.txt. A
     * nonzero status omits fileid.
     */
    public void sendResponse(HttpServletResponse rsp, String fileName) throws IOException{
        Document doc = null;
        Element root = new Element("directupload");
        
        root.addContent(new Element("status").setText(String.valueOf(status)));

        if (status == 0) {
            root.addContent(new Element("fileid").setText(String.valueOf(fileId)));
        }
        
        if (fileName != null && fileName.trim().length() > 0) {
        	root.addContent(new Element("rawfilename").setText(fileName));
        }
        
        doc = new Document(root);

        StringBuilder msg = new StringBuilder();
        msg.append("Return => ");
        msg.append("Status:").append(status);
        msg.append(", FileId:").append(fileId);
        if(fileName != null) {
            msg.append(", FileName:").append(fileName);
        }
        log.debug(uuid + msg.toString());
        
        // The stream is closed after writing, which ends the response, so nothing can follow this
        // call.
        OutputStream out = rsp.getOutputStream();
        JDomXmlUtil.writeXML(doc, out);
        out.flush();
        out.close();
    }
}
