/*
 * Turns a download request into a forward to the download page. It first builds
 * DownloadControllerRequest from the request cookies, which resolves the token and the file lookup
 * object. Any exception there ends in a redirect to the simple message page: fe=2 for an
 * authentication failure, fe=999 otherwise. When a file item with a positive id is found, it looks
 * up the account, puts token, file and client details into request attributes and forwards to
 * DOWNLOADURL. A DownloadControllerLog record is filled in along the way and logged once, with a
 * status telling where the request ended.
 */
package net.obmevia.api.controller;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.dao.omnistore.AccountInfoDAO;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class DownloadController extends HttpServlet {
    private static Logger log = Logger.getLogger(DownloadController.class);

    /**
     * The path is relative, so the request dispatcher resolves it against the current request's
     * path.
     */
    private static final String DOWNLOADURL = "../download";

    protected void service(HttpServletRequest req, HttpServletResponse rsp)
            throws ServletException, IOException {
        // Every exit path sets a status on this record and logs it once at info level, giving one
        // summary line per request.
        DownloadControllerLog dcl = new DownloadControllerLog();
        DownloadControllerRequest dcr = null;
        dcl.setRemoteIP(req.getRemoteAddr());
        try {
            dcr = new DownloadControllerRequest(req);
        } catch (Exception e1) {
            dcl.setStatus(e1.getMessage());
            log.info(dcl.toString());
            // The failure is classified only by searching the exception message, so it must keep
            // matching the AUTHENTICATION_FAIL text that DownloadControllerRequest throws. A null
            // message falls through to fe=999.
            if (e1.getMessage() != null
                    && e1.getMessage().indexOf("AUTHENTICATION_FAIL") >= 0) {
                rsp.sendRedirect("/simplemessage/?fe=2");
            } else {
                rsp.sendRedirect("/simplemessage/?fe=999");
            }
            return;
        }

        // Logs the resolved Token object when one exists; otherwise it logs the raw token cookie
        // value, which may be null.
        if (dcr.getTokenInfo() != null) {
            dcl.setToken(dcr.getTokenInfo().toString());
        } else {
            dcl.setToken(dcr.getToken());
        }

        // This starts out as the share code and is replaced by the token's user once a file is
        // found.
        dcl.setUserId(dcr.getUuid());
        dcl.setPreview(dcr.getPreview());
        dcl.setComputerSeq(dcr.getComputerSeq());
        dcl.setVersion(dcr.getVersion());
        // NumberUtils.toLong returns -1 for a null or non-numeric cookie; for example, fileid abc
        // logs as FileId=-1. The success branch overwrites it with the item's real id.
        dcl.setFileId(NumberUtils.toLong(dcr.getFileid(), -1));

        // The file item is null when no cookies were sent or neither the fileid nor the sharecode
        // cookie was non-empty. The positive-id test also sends an item whose id is 0 or less to
        // the error branch.
        if (dcr.getFileItemInfo() != null
                && dcr.getFileItemInfo().getFileid() > 0) {
            // getSession(true) creates a session when none exists, so a session id is always
            // available here.
            String sessionid = req.getSession(true).getId();
            // machineid is the server's local interface address, not the client's. It is stored
            // both in the session and as a request attribute.
            String machineid = req.getLocalAddr();
            long account = -1;

            req.getSession().setAttribute("machineid", machineid);
            log.debug("Download Controller Start");
            StringBuilder logStr = new StringBuilder();
            logStr.append("MachineId = ").append(machineid);
            logStr.append("  SessionId = ").append(sessionid);
            log.debug(logStr.toString());

            // DownloadControllerRequest resolves the token before it builds the file item, so
            // reaching this branch means the token step did not throw.
            dcl.setUserId(dcr.getTokenInfo().getUser());
            dcl.setFileId(dcr.getFileItemInfo().getFileid());

            // A database failure here aborts with fe=999 before any request attribute is set.
            try {
                account = AccountInfoDAO.getAccountByUid(dcr.getTokenInfo()
                        .getUser());
            } catch (SQLException e) {
                dcl.setStatus("<Error>Get Account Fail");
                log.info(dcl.toString());
                rsp.sendRedirect("/simplemessage/?fe=999");
                return;
            }

            log.debug("Account = " + account);

            dcl.setOption(dcr.getOption());
            dcl.setGuestFlag(dcr.IsGuest());
            dcl.setFileName(dcr.getFileItemInfo().getDisplay());
            dcl.setFileSize(dcr.getFileItemInfo().getFilesize());
            dcl.setFileRelay(dcr.getTokenInfo().getFilerelay());

            // These attributes travel with the forwarded request. The token attribute carries the
            // Token object itself, and fileid and filesize are set from the item, not from the
            // cookies.
            req.setAttribute("token", dcr.getTokenInfo());
            req.setAttribute("fileid", dcr.getFileItemInfo().getFileid());
            req.setAttribute("filesize", dcr.getFileItemInfo().getFilesize());
            // infected files get a trailing "_" in their name
            if (dcr.getFileItemInfo().getIsinfected() != null) {
                if ("0".equals(dcr.getFileItemInfo().getIsinfected())) {
                    req.setAttribute("filename", dcr.getFileItemInfo()
                            .getDisplay());
                } else {
                    req.setAttribute("filename", dcr.getFileItemInfo().getDisplay() + "_");
                }
            }
            req.setAttribute("sessionid", sessionid);
            req.setAttribute("machineid", machineid);
            req.setAttribute("preview", dcr.getPreview());
            req.setAttribute("computerseq", dcr.getComputerSeq());
            req.setAttribute("version", dcr.getVersion());

            dcl.setStatus("Execute Download Process");
            log.info(dcl.toString());

            log.debug("Redirect to downloadpage");
            // Forwarding rather than redirecting keeps the request attributes visible to the
            // target; the returned boolean is ignored.
            RedirectURL(req, rsp, DOWNLOADURL);
        } else {
            dcl.setStatus("<Error>FileInfo not found");
            log.info(dcl.toString());
            // Preview requests get a bare 0 in the response body instead of a redirect. getPreview
            // cannot be null, because the request object defaults it to "0" on every path.
            if (dcr.getPreview().equals("1")){
                rsp.getWriter().println("0");
            }else { 
                rsp.sendRedirect("/simplemessage/?fe=999");
            }
        }
    }

    /**
     * Forward failures are printed to standard error and not rethrown. The method returns false in
     * every case.
     */
    protected boolean RedirectURL(HttpServletRequest req,
            HttpServletResponse rsp, String url) {
        RequestDispatcher dispatcher = req.getRequestDispatcher(url);
        try {
            dispatcher.forward(req, rsp);
        } catch (ServletException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Holds one request's summary for the info log. toString puts status first and then the other
     * fields in a fixed order; uuid is not part of that output.
     */
    class DownloadControllerLog {
        private String token;
        private String uuid;
        private long fileId;
        private String fileName;
        private long fileSize;
        private String userId;
        private String remoteIP;
        private String option;
        private boolean guestFlag;
        private String fileRelay;
        private String preview;
        private String computerSeq;
        private String version;
        private String status;

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public long getFileId() {
            return fileId;
        }

        public void setFileId(long fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getRemoteIP() {
            return remoteIP;
        }

        public void setRemoteIP(String remoteIP) {
            this.remoteIP = remoteIP;
        }

        public String getOption() {
            return option;
        }

        public void setOption(String option) {
            this.option = option;
        }

        /**
         * Returns the flag as the text true or false, the same text toString produces by appending
         * the boolean directly.
         */
        public String getGuestFlag() {
            return guestFlag ? "true" : "false";
        }

        public void setGuestFlag(boolean guest) {
            this.guestFlag = guest;
        }

        public String getFileRelay() {
            return fileRelay;
        }

        public void setFileRelay(String fileRelay) {
            this.fileRelay = fileRelay;
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public String getComputerSeq() {
            return computerSeq;
        }

        public void setComputerSeq(String computerSeq) {
            this.computerSeq = computerSeq;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("status=").append(status);
            builder.append(",Token=").append(token);
            builder.append(",FileId=").append(fileId);
            builder.append(",FileName=").append(fileName);
            builder.append(",FileSize=").append(String.valueOf(fileSize));
            builder.append(",UserId=").append(userId);
            builder.append(",RemoteIP=").append(remoteIP);
            builder.append(",Option=").append(option);
            builder.append(",IsGuest=").append(guestFlag);
            // fileRelay holds the file relay address taken from the resolved token, hence the
            // PrivateIP label.
            builder.append(",FileRelay PrivateIP=").append(fileRelay);
            builder.append(",Preview=").append(preview);
            builder.append(",ComputerSeq=").append(computerSeq);
            builder.append(",Version=").append(version);
            return builder.toString();
        }
    }
}
