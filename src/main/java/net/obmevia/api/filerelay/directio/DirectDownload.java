/*
 * Servlet that sends a stored file to the client after working out who is asking and whether they
 * may read it. Request parameters are parsed into DirectDownloadRequest and turned into a
 * FileDownload.FileDownloadRequest. The caller's AccountInfo is taken from a request attribute, or
 * built for one special SID. Non-owners are checked for sharing, and FileDownload.run does the
 * transfer. Most failures first redirect the client through DirectDownloadResponse with an error
 * code and then throw APIException. The outer catch stores that exception in the key.apiexception
 * request attribute instead of propagating it.
 */
package net.obmevia.api.filerelay.directio;

import com.zallenor.http.api.APIException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.filerelay.fileio.FileDownload;
import net.obmevia.dao.omnistore.ContentProviderDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DirectDownload extends HttpServlet {

    private static Logger log = Logger.getLogger(DirectDownload.class);

    public DirectDownload() {
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // uuid carries its own trailing separator so it can prefix every log line directly. It
        // stays empty when the attribute is absent.
        String uuid = "";
        if (req.getAttribute("webrelay.UUID") != null) {
            uuid = (String) req.getAttribute("webrelay.UUID") + ", ";
        }
        String SID = null;
        if (req.getAttribute("webrelay.SID") != null) {
            SID = (String) req.getAttribute("webrelay.SID");
        }
        
        log.info(uuid + "DirectDownload Start");
        try {
            DirectDownloadRequest ddr = new DirectDownloadRequest(req);
            log.info(uuid + "Request : " + ddr.toString());
            // A missing or unparseable fi leaves the default -999 and lands here. The redirect
            // goes out before the throw, so the client sees status 999 while the exception only
            // records the failure.
            if (ddr.getFileId() < 0) {
                StringBuilder msg = new StringBuilder();
                msg.append("FileId is empty");
                log.error(uuid + "FileId is empty");
                DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, 999);
                ddRsp.setUuid(uuid);
                ddRsp.sendResponse(ddr.getResponseURL());
                throw new APIException(999, "FileId is empty");
            }

            FileDownload.FileDownloadRequest fdr = null;
            try {
                // Building the download request can throw APIException. Its error code is
                // redirected to the client and the exception is rethrown to the outer catch.
                fdr = new FileDownload.FileDownloadRequest(ddr.getFileId(), res, req.getHeader("User-Agent"), ddr.getName());
                fdr.setPreview(ddr.getPreview());
                fdr.setComputerSeq(ddr.getComputerSeq());
                fdr.setVersion(ddr.getVersion());
				fdr.setOffset(ddr.getOffset());
            } catch (APIException e) {
                StringBuilder msg = new StringBuilder();
                msg.append("(").append(e.getErrorCode()).append(")");
                msg.append(e.getMessage());
                log.error(uuid + msg.toString());
                e.printStackTrace();
                DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, e.getErrorCode());
                ddRsp.setUuid(uuid);
                ddRsp.sendResponse(ddr.getResponseURL());
                throw e;
            }

            // The short form is logged only when this logger's own level is exactly INFO. Any
            // other value, including the null log4j returns for an inherited level, selects
            // toDebugString.
            if (log.getLevel() == Level.INFO) {
                log.info(uuid + "FileDownloadRequest:" + fdr.toString());
            } else {
                log.info(uuid + "FileDownloadRequest:" + fdr.toDebugString());
            }
            AccountInfo aInfo = null;
            // Requests with SID 10005 may only fetch files whose owner account is a key in the
            // content-provider map. Any other file gets a status 0 redirect to the default page,
            // and the method returns without throwing.
            if (SID != null && SID.equals("10005")) {
                Map<Long, Integer> contentProvider = ContentProviderDAO.getInstance().getConstant();
                if(!contentProvider.containsKey(fdr.getUserFile().getAccount())) {
                    log.info(uuid + "LiveUpdate only can download public folder, return none");
                    DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, 0);
                    ddRsp.setUuid(uuid);
                    ddRsp.sendResponse();
                    return;
                }
                
                // This synthesized caller, account 1 with user id LIVE_UPDATE, still goes through
                // the owner and sharing check below.
                aInfo = new AccountInfo();
                aInfo.setAccount(1L);
                aInfo.setUserid("LIVE_UPDATE");
            } else {
                // Otherwise the account must come from the webrelay.AccountInfo attribute. An
                // absent or null attribute leaves aInfo null and ends in code 999.
                if (req.getAttribute("webrelay.AccountInfo") != null) {
                    StringBuilder msg = new StringBuilder();
                    aInfo = (AccountInfo)req.getAttribute("webrelay.AccountInfo");
                    if(aInfo != null) {
                        msg.append("Account:").append(aInfo.getAccount());
                        msg.append(", UserId:").append(aInfo.getUserid());
                    } else {
                        msg.append(" AccountInfo: null");
                    }
                    log.debug(uuid + msg.toString());
                }

                if (aInfo == null) {
                    String msg = "Fetch Account & UserId fail";
                    log.error(uuid + msg);
                    DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, 999);
                    ddRsp.setUuid(uuid);
                    ddRsp.sendResponse(ddr.getResponseURL());
                    throw new APIException(999, msg);
                }
            }
            
            // Owners skip this check. For anyone else, checkFileSharable must confirm that the
            // file is shared with this account and user id, or the client is redirected with 200.
            if(aInfo.getAccount() != fdr.getUserFile().getAccount()) {
                try {
                    if(!UserFileTableDAO.checkFileSharable(aInfo.getAccount(), aInfo.getUserid() , ddr.getFileId())) {
                        String msg = "The downloader is not the owner, and file is not sharing. Access deny!";
                        log.error(uuid + msg);
                        DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, 200);
                        ddRsp.setUuid(uuid);
                        ddRsp.sendResponse(ddr.getResponseURL());
                        throw new APIException(200, msg);
                    }
                } catch (SQLException e) {
                    // A database error during the sharing check is reported as 999 and carries the
                    // SQL message.
                    StringBuilder msg = new StringBuilder();
                    msg.append("Check file shared error:").append(e.getMessage());
                    e.printStackTrace();
                    log.error(uuid + msg.toString());
                    DirectDownloadResponse ddRsp = new DirectDownloadResponse(res, 999);
                    ddRsp.setUuid(uuid);
                    ddRsp.sendResponse(ddr.getResponseURL());
                    throw new APIException(999, msg.toString());
                }
            }

            // The response object was handed to fdr earlier, so the transfer writes through it. A
            // nonzero status from run means failure.
            FileDownload fd = new FileDownload(fdr, getServletContext());
            FileDownload.FileDownloadResponse fdrsp = fd.run();
            if (fdrsp.getStatus() != 0) {
                StringBuilder msg = new StringBuilder();
                msg.append("File download (FileId:").append(fdr.getUserFile().getFileid());
                msg.append(", FileName:").append(fdr.getUserFile().getRawfilename()).append(") fail! ");
                msg.append("Error Message:").append(fdrsp.getMessage());
                log.error(uuid + msg.toString());
                // Status 3 is the only failure answered directly, with HTTP 416. Other failures
                // send no redirect and are only thrown and recorded.
                if(fdrsp.getStatus() == 3) {
                    res.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, "Setting file offset incorrect");
                }
                throw new APIException(fdrsp.getStatus(),fdrsp.getMessage());
            }
            
            StringBuilder msg = new StringBuilder();
            msg.append("File download (FileId:").append(fdr.getUserFile().getFileid());
            msg.append(", FileName:").append(fdr.getUserFile().getRawfilename()).append(") successful!");
            log.info(uuid + msg.toString());
        } catch (APIException ae) {
        	// The exception is stored and not rethrown, so the servlet returns normally.
        	// IOException and runtime exceptions are not caught here.
        	req.setAttribute("key.apiexception", ae);
        }
    }
}
