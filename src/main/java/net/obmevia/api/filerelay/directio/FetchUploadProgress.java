/*
 * Answers a polling request for upload progress with a one-line JavaScript call,
 * progress('<pgid>',<status>,<bytesRead>,<contentLength>);. The pr parameter selects a
 * FileUploadListener kept in the existing HTTP session under PROGRESS_<pr>, and its counts fill
 * the call. Each failure first sends the call with an error status (3 for no pr or no session, 999
 * for no listener) and then throws an APIException. service catches that exception, logs it and
 * stores it in the request attribute key.apiexception.
 */
package net.obmevia.api.filerelay.directio;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class FetchUploadProgress extends HttpServlet {

    private static Logger log = Logger.getLogger(FetchUploadProgress.class);

    protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException {
        // Log prefix made of the request's webrelay.UUID attribute followed by ", ", or empty when
        // the attribute is absent.
        String uuid = "";

        if (req.getAttribute("webrelay.UUID") != null) {
            uuid = (String) req.getAttribute("webrelay.UUID") + ", ";
        }

        try {
            FetchUploadProgressResponse fuRsp = new FetchUploadProgressResponse(rsp);
            String sessionKey = null;
            String programId = req.getParameter("pgid");
            String progressId = req.getParameter("pr");

            // A blank or whitespace-only pr is rejected before any session lookup, while the pgid
            // parameter may be null.
            if (progressId == null || progressId.trim().length() == 0) {
                fuRsp.setStatus(3);
                fuRsp.sendResponse(uuid);
                throw new APIException(3, "Progress Id is empty!");
            }
            else {
                sessionKey = "PROGRESS_" + progressId;
            }
            
            log.debug(uuid + "Progress:" + progressId + ", ProgressId:" + sessionKey);
            fuRsp.setProgramId(programId);

            // Passing false keeps a poll from creating a session, and without a session no
            // listener can exist.
            HttpSession session = req.getSession(false);
            if (session == null) {
                fuRsp.setStatus(3);
                fuRsp.sendResponse(uuid);
                throw new APIException(3, "Session is empty");
            }

            log.debug(uuid + "Session Id:" + session.getId());

            // Uses the key built above, so pr=42 looks up PROGRESS_42; the cast throws
            // ClassCastException if another type is stored under that key.
            FileUploadListener listener = (FileUploadListener) session.getAttribute(sessionKey);
            if (listener == null) {
                StringBuilder msg = new StringBuilder();
                msg.append("Session Id (").append(sessionKey).append(") not found!");
                fuRsp.setStatus(999);
                fuRsp.sendResponse(uuid);
                throw new APIException(999, msg.toString());
            }

            fuRsp.setListener(listener);
            fuRsp.setStatus(0);
            fuRsp.sendResponse(uuid);

            log.debug(uuid + "Successful!");
        }
        catch (APIException ae) {
            log.error(uuid + ae.getMessage());
            req.setAttribute("key.apiexception", ae);
        }
    }

    public class FetchUploadProgressResponse {
        private HttpServletResponse response;
        private FileUploadListener listener;
        private String programId;
        /**
         * Starts at 999 so a reply sent before setStatus reports failure.
         */
        private int status = 999;

        public FetchUploadProgressResponse(HttpServletResponse rsp) {
            this.response = rsp;
        }

        public FetchUploadProgressResponse(HttpServletResponse rsp, int status) {
            this(rsp, null, status);
        }

        public FetchUploadProgressResponse(HttpServletResponse rsp, FileUploadListener listener, int status) {
            this.response = rsp;
            this.listener = listener;
            this.status = status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setListener(FileUploadListener listener) {
            this.listener = listener;
        }

        public void setProgramId(String programId) {
            this.programId = programId;
        }

        /**
         * Writes the composed text as bytes in the platform default charset and flushes; an
         * IOException becomes APIException 999, which service then catches.
         */
        public void sendResponse(String uuid) throws APIException {
            String returnStr = composeResponse(uuid);

            ByteArrayInputStream bis = new ByteArrayInputStream(returnStr.getBytes());
            try {
                IOUtils.copyIO(bis, response.getOutputStream());
                response.getOutputStream().flush();
                bis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                StringBuilder msg = new StringBuilder();
                msg.append("Sending response error:").append(e.getMessage());
                throw new APIException(999, msg.toString());
            }
        }

        /**
         * With no listener both counts stay 0, and a null programId is appended as the text null,
         * giving progress('null',3,0,0); for example.
         */
        private String composeResponse(String uuid) {
            StringBuilder xml = new StringBuilder();
            long sentBytes = 0;
            long contentLength = 0;

            if (listener != null) {
                sentBytes = listener.getBytesRead();
                contentLength = listener.getContentLength();
            }

            // escape the id so it cannot break out of the script string literal
            String safeProgramId = programId == null ? null : programId.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c");

            // Example: pgid a'b with status 0 and 500 of 2000 bytes gives
            // progress('a\'b',0,500,2000);.
            xml.append("progress('").append(safeProgramId).append("',");
            xml.append(status).append(",");
            xml.append(sentBytes).append(",");
            xml.append(contentLength).append(");");
            log.debug(uuid + "Sending String => " + xml.toString());

            return xml.toString();
        }
    }
}
