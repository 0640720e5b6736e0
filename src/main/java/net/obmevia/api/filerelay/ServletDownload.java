/*
 * Serves one file download over HTTP using values read from request attributes: token, file id,
 * size, name, session, machine, preview flag and version. Each step is recorded in a
 * ServletDownloadLog. It sets content type, length and a browser-specific Content-Disposition,
 * then copies a VersionDownloadInputStream into the response. Failures other than a client abort
 * redirect to an error page if nothing has been sent yet. Afterwards the record goes to the info
 * log, and when a machine id was given the download slot for that machine and session is dropped.
 */
package net.obmevia.api.filerelay;

import com.zallenor.api.filerelay.VersionDownloadInputStream;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.codec.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.dao.omnistore.SlotManagerDAO;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class ServletDownload extends HttpServlet {

  private static Logger log = Logger.getLogger(ServletDownload.class);

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse rsp) throws ServletException,
      IOException {

    ServletDownloadLog sdl = new ServletDownloadLog();

    sdl.setRemoteIP(req.getRemoteAddr());

    Token token = null;
    long fileid = 0;
    String filesize = "";
    String filename = "";
    String sessionid = "";
    String machineid = "";
    String preview = "";
    String computerSeq = "";
    String version = "";

    if (req.getAttribute("token") != null) {
      token = (Token) req.getAttribute("token");
    }

    if (req.getAttribute("fileid") != null) {
      // A non-numeric id becomes -1, while a missing attribute leaves the initial 0.
      fileid = NumberUtils.toLong(req.getAttribute("fileid").toString(), -1);
    }

    if (req.getAttribute("filesize") != null) {
      filesize = req.getAttribute("filesize").toString();
    }

    if (req.getAttribute("filename") != null) {
      filename = req.getAttribute("filename").toString();
    }

    if (req.getAttribute("sessionid") != null) {
      sessionid = req.getAttribute("sessionid").toString();
    }

    if (req.getAttribute("machineid") != null) {
      machineid = req.getAttribute("machineid").toString();
    }

    if (req.getAttribute("preview") != null) {
      preview = req.getAttribute("preview").toString();
    }

    if (req.getAttribute("computerseq") != null) {
      computerSeq = req.getAttribute("computerseq").toString();
    }

    if (req.getAttribute("version") != null) {
      version = req.getAttribute("version").toString();
    }

    // The log record keeps the values as received, before version is defaulted and computerSeq
    // cleared below.
    sdl.setToken(token);
    sdl.setFileId(fileid);
    sdl.setFileSize(NumberUtils.toInt(filesize, 0));
    sdl.setFileName(filename);
    sdl.setComputerSeq(computerSeq);
    sdl.setVersion(version);

    // An absent version is passed to the stream as 0, and a non-numeric one also becomes 0 through
    // toInt further down.
    if(version==null||version.length()==0)
      version="0";
    
    // The stream is always opened with an empty computerSeq whatever the request carried; only the
    // log record keeps the received value.
    computerSeq="";
    
    StringBuilder sbMsg = new StringBuilder();
    sbMsg.append("token:").append(token);
    sbMsg.append(", fileid:").append(fileid);
    sbMsg.append(", filesize:").append(filesize);
    sbMsg.append(", filename:").append(filename);
    sbMsg.append(", sessionid:").append(sessionid);
    sbMsg.append(", machineid:").append(machineid);
    sbMsg.append(", computerSeq:").append(computerSeq);
    sbMsg.append(", version:").append(version);
    log.debug(sbMsg.toString());

    boolean isDownload = true;
    // Only the pair of no token and file id -999 stops the download; any other combination,
    // including a null token with another id, goes on to open the stream.
    if (token == null) {
      if (fileid == -999) {
        isDownload = false;
        log.warn("fileid:" + fileid + " not found.");
        sdl.setStatus("<Warning>File not found");
      }
    }
    if (isDownload) {
      MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
      rsp.setContentType(mimetypesFileTypeMap.getContentType(filename));

      // Everything after the last dot: "photo.JPG" gives "JPG", a name with no dot gives the whole
      // name, and an empty name gives an empty extension.
      String ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());

      // Content-Length is the filesize attribute text exactly as given, or empty when the
      // attribute was absent.
      rsp.setHeader("Content-Length", filesize);

      String bAgent = req.getHeader("User-Agent");
      if (bAgent != null)
        bAgent = bAgent.toLowerCase();
      // A lowercased agent takes this branch unless "msie" appears after its first character; a
      // null agent falls to the else branch, which quotes the URL-encoded name but records no
      // browser.
      if (bAgent != null && bAgent.indexOf("msie") <= 0) {
        // Base64 encoded-word for Firefox, other browsers get the name URL-encoded
        if (bAgent.indexOf("firefox") > 0) {
          filename = "\"=?UTF-8?B?" + new String(Base64.encodeToByte(filename.getBytes("UTF-8")))
              + "?=\"";

          // The recorded browser runs from "firefox" to the next ";" or the end, so "mozilla/5.0
          // (x11; rv:1) gecko/1 firefox/115.0" yields "firefox/115.0".
          int iPos1 = bAgent.indexOf("firefox");
          int iPos2 = bAgent.indexOf(";", iPos1);
          iPos2 = (iPos2 <= 0) ? bAgent.length() : iPos2;

          sdl.setBrowser(bAgent.substring(iPos1, iPos2));
        } else {
          // Other browsers get the URL-encoded name without quotes, so a space in the name becomes
          // "+".
          filename = URLEncoder.encode(filename, "UTF-8");
        }
      } else {
        // URL Encoding for MSIE
        filename = "\"" + URLEncoder.encode(filename, "UTF-8") + "\"";

        if (bAgent != null) {
          int iPos1 = bAgent.indexOf("msie");
          int iPos2 = bAgent.indexOf(";", iPos1);
          iPos2 = (iPos2 <= 0) ? bAgent.length() : iPos2;

          sdl.setBrowser(bAgent.substring(iPos1, iPos2));
        }
      }

      // Only preview "1" with a jpg, gif, bmp or png extension, compared ignoring case, shows the
      // file inline; every other case is sent as an attachment.
      if ("1".equals(preview)) {
        if ("jpg".compareToIgnoreCase(ext) != 0 && "gif".compareToIgnoreCase(ext) != 0
            && "bmp".compareToIgnoreCase(ext) != 0 && "png".compareToIgnoreCase(ext) != 0) {
          rsp.addHeader("Content-Disposition", "attachment; filename=" + filename);
        } else {
          rsp.addHeader("Content-Disposition", "inline; filename=" + filename);
        }
      } else {
        rsp.addHeader("Content-Disposition", "attachment; filename=" + filename);
      }

      VersionDownloadInputStream in = null;
      try {

        log.debug("-------------------------");
        log.debug(token);
        log.debug(fileid);
        log.debug(filesize);

        in = new VersionDownloadInputStream(token,
            fileid, NumberUtils.toInt(version, 0), computerSeq);

        // Bytes can reach the client before a failure occurs, which is why sendFailure first
        // checks whether the response is already committed.
        IOUtils.copyIO(in, rsp.getOutputStream());
        sdl.setStatus("Download Successful");
      } catch (APIException e) {
        // A client that closed the connection is recognised by the exception text and logged only
        // as a warning, with no redirect, since nobody is left to receive it.
        if (e.toString().indexOf("ClientAbortException") >= 0) {
          sdl.setStatus("<Warning>Download Fail:Client Abort");
        } else {
          e.printStackTrace();
          sdl.setStatus("<Error>Download Fail:" + e.getMessage());
          sendFailure(rsp);
        }
      } catch (IOException e) {
        if (e.toString().indexOf("ClientAbortException") >= 0) {
          sdl.setStatus("<Warning>Download Fail:Client Abort");
        } else {
          e.printStackTrace();
          sdl.setStatus("<Error>Download Fail:" + e.getMessage());
          sendFailure(rsp);
        }
      } finally {
        IOUtils.closeQuitely(in);
      }
    }
    // The record is logged for every request, including the not-found case and failed copies.
    log.info(sdl.toString());

    // The slot is dropped after every attempt, successful or not; a database error here is only
    // logged at debug level and does not change the response.
    if (machineid != null && machineid.length() > 0) {
      log.debug("Preparing to drop download slot");
      try {
        SlotManagerDAO.dropSlot(machineid, sessionid);
        log.debug("Drop download slot successful");
      } catch (SQLException e) {
        log.debug("Drop Slot Data Fail : " + e.getMessage());
      }
    }
  }

  /**
   * A failure before any byte is sent goes to the error page, as the download controller's do,
   * instead of an empty success with the file's Content-Length.
   */
  private void sendFailure(HttpServletResponse rsp) throws IOException {
    if (!rsp.isCommitted()) {
      // reset clears the content type, length and disposition set above so the redirect does not
      // carry the file's headers.
      rsp.reset();
      rsp.sendRedirect("/simplemessage/?fe=999");
    }
  }

  /**
   * Collects what is known about one download so a single line can be logged at the end of
   * service; it lives only for that request.
   */
  class ServletDownloadLog {

    private Token token;
    private long fileId;

    private String fileName;
    private int fileSize;

    private String remoteIP;

    private String browser;
    private String computerSeq;
    private String version;

    private String status;

    public Token getToken() {
      return token;
    }

    public void setToken(Token token) {
      this.token = token;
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

    public int getFileSize() {
      return fileSize;
    }

    public void setFileSize(int fileSize) {
      this.fileSize = fileSize;
    }

    public String getRemoteIP() {
      return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
      this.remoteIP = remoteIP;
    }

    public String getBrowser() {
      return browser;
    }

    public void setBrowser(String browser) {
      this.browser = browser;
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
      // User and relay address are taken from the token and print as null when there is no token.
      String userId = null;
      String filerelay = null;
      if (token != null) {
        userId = token.getUser();
        filerelay = token.getFilerelay();
      }

      builder.append("status=").append(status);

      builder.append(",Token=").append(token);
      builder.append(",FileId=").append(fileId);
      builder.append(",FileName=").append(fileName);
      builder.append(",FileSize=").append(fileSize);
      builder.append(",UserId=").append(userId);
      builder.append(",RemoteIP=").append(remoteIP);
      builder.append(",FileRelay PrivateIP=").append(filerelay);
      builder.append(",Browser=").append(browser);
      builder.append(",ComputerSeq=").append(computerSeq);
      builder.append(",Version=").append(version);

      return builder.toString();
    }

  }
}
