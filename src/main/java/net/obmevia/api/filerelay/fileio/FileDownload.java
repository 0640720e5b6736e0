/*
 * Streams a stored user file to an HTTP response, optionally resuming from a byte offset; an older
 * version is first rebuilt into a temporary file. FileDownloadRequest carries the file row, the
 * response and the client details. run opens the data through DualFileInputStream, checks the
 * offset, sets headers through setHttpResponseHeader and copies the bytes, then reports the result
 * in a FileDownloadResponse. Status 0 means sent, 3 a bad offset, 228 a client abort and 999 other
 * failures. run removes a rebuilt temporary file after sending it, or when opening, seeking or
 * copying fails.
 */
package net.obmevia.api.filerelay.fileio;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.fileio.assemblefile.AssembleFile;
import net.obmevia.api.filerelay.fileio.assemblefile.AssembleFileResponse;
import net.obmevia.api.filerelay.utils.FileTools;
import net.obmevia.dao.omnistore.MimeTypeDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;

public class FileDownload
{

    /**
     * Default copy buffer of 1 MiB (1 * 1048576 bytes); the constructor replaces it with
     * UPLOAD_TRUNK_SIZE when that value is positive.
     */
    private int BUFFER_SIZE = 1 * 1048576;

    /**
     * Pipe-delimited so that a lookup of |ext| matches whole extensions only: mp3 finds |mp3|,
     * while p3 finds nothing.
     */
    private final String previewExtension = "|jpg|gif|bmp|png|txt|text|xml|htm|html|mp3|mid|m4a|xmf|wav|ogg|3gp|mp4|";

    private static Logger log = Logger.getLogger(FileDownload.class);

    private FileDownloadRequest _req;
    private ServletContext ctx;

    /**
     * Holds what run needs; the file row must be set before setVersion or setFileName is called,
     * since both read or change it.
     */
    public static class FileDownloadRequest
    {
        /**
         * A value of 1 asks for inline display; any other value downloads the file as an
         * attachment.
         */
        private int _preview = 0;
        private String _computerSeq = null;
        private int _version = 0;
        /**
         * Byte position to resume from; run accepts values from 0 through the file size.
         */
        private long _offset = 0;
        private HttpServletResponse _rsp = null;
        private String _userAgent = null;
        private UserFileTable _file;

        public FileDownloadRequest(UserFileTable file, HttpServletResponse rsp, String userAgent)
        {
            this(rsp, userAgent);
            _file = file;
        }

        public FileDownloadRequest(long fileId, HttpServletResponse rsp, String userAgent) throws APIException
        {
            this(fileId, rsp, userAgent, null);
        }
        
        /**
         * Loads the file row by id; a missing row gives APIException 219 and a database error
         * gives 999. A non-blank fileName replaces the row's raw file name after trimming.
         */
        public FileDownloadRequest(long fileId, HttpServletResponse rsp, String userAgent, String fileName) throws APIException {
        	this(rsp, userAgent);
        	try
        	{
        	    _file = UserFileTableDAO.GetUserFileByFileId(fileId);
        	    if (_file == null) {
        	         StringBuilder msg = new StringBuilder();
        	         msg.append("Fetch user file information error:File Not Found");
        	         throw new APIException(219, msg.toString());
        	    }
        	    else {
        	         if (fileName != null && fileName.trim().length() > 0) {
        	             _file.setRawfilename(fileName.trim());
        	         }
        	    }
        	}
        	catch (SQLException e)
        	{
        	    StringBuilder msg = new StringBuilder();
        	    msg.append("Fetch user file information error:").append(e.getMessage());
        	    throw new APIException(999, msg.toString());
        	}
        }

        /**
         * Lower-cases the user agent so that later checks for msie match any case; the agent must
         * not be null here.
         */
        public FileDownloadRequest(HttpServletResponse rsp, String userAgent)
        {
            _rsp = rsp;
            _userAgent = userAgent.toLowerCase();
        }

        public UserFileTable getUserFile()
        {
            return _file;
        }

        public void setUserFile(UserFileTable _file)
        {
            this._file = _file;
        }

        public int getPreview()
        {
            return _preview;
        }

        public void setPreview(int preview)
        {
            _preview = preview;
        }

        public String getComputerSeq()
        {
            return _computerSeq;
        }

        public void setComputerSeq(String seq)
        {
            _computerSeq = seq;
        }
        
        public int getVersion()
        {
            return _version;
        }
        
        /**
         * Clamps a requested version older than the retained backups to the oldest one kept.
         * Example with file version 20 and BACKUP_VERSION_DEPTH 5: request 10 is below 15 and
         * becomes 16, and request 17 stays. A request of 0, meaning the current version, is never
         * changed, and nothing is changed when the file version is 5 or less.
         */
        public void setVersion(int version) {
            _version = version;
            if (_version != 0 && _file.getVersion() > FileRelayAPIConfig.BACKUP_VERSION_DEPTH
            		&& _version < (_file.getVersion() - FileRelayAPIConfig.BACKUP_VERSION_DEPTH)) {
                _version = _file.getVersion() - FileRelayAPIConfig.BACKUP_VERSION_DEPTH + 1;
            }
        }

        public void setHttpServletResponse(HttpServletResponse rsp)
        {
            _rsp = rsp;
        }

        public HttpServletResponse getHttpServletResponse()
        {
            return _rsp;
        }

        public String getUserAgent()
        {
            return _userAgent;
        }

        public void setUserAgent(String agent)
        {
            _userAgent = agent;
        }

        public long getOffset()
        {
            return _offset;
        }

        public void setOffset(long offset)
        {
            _offset = offset;
        }
        
        /**
         * Blank or null names are ignored; any other name replaces the raw name after trimming.
         */
        public void setFileName(String name) {
            if (name != null && name.trim().length() > 0) {
                _file.setRawfilename(name.trim());
            }
        }
        
        public String toString() {
            return toString(false);
        }
        
        public String toDebugString() {
            return toString(true);
        }
        
        /**
         * Shared by toString and toDebugString; the flag only chooses which form of the file row
         * is appended.
         */
        private String toString(boolean isDebug)
        {
            StringBuilder msg = new StringBuilder();

            if (_file != null) {
                msg.append("UserFile => ");
                if (isDebug)
                    msg.append(_file.toDebugString());
                else
                    msg.append(_file.toString());
                msg.append(", ");
            }

            msg.append("Preview = ").append(_preview);
            msg.append(", ComputerSeq = ").append(_computerSeq);
            msg.append(", Version = ").append(_version);
            msg.append(", Offset = ").append(_offset);
            msg.append(", UserAgent = ").append(_userAgent);

            return msg.toString();
        }
    }

    public static class FileDownloadResponse
    {
        private int _status = -999;
        private String _message = null;
        /**
         * Bytes the download covered; after a resume this is the remaining length rather than the
         * whole file.
         */
        private long _size = 0;

        public FileDownloadResponse(int status, long size)
        {
            _status = status;
            _size = size;
        }

        public FileDownloadResponse(int status, long size, String message)
        {
            _status = status;
            _size = size;
            _message = message;
        }

        public int getStatus()
        {
            return _status;
        }

        public String getMessage()
        {
            return _message;
        }

        public long getSize()
        {
            return _size;
        }
    }

    public FileDownload(FileDownloadRequest req, ServletContext ctx)
    {
        _req = req;
        if (FileRelayAPIConfig.UPLOAD_TRUNK_SIZE > 0)
        {
            BUFFER_SIZE = FileRelayAPIConfig.UPLOAD_TRUNK_SIZE;
        }
        this.ctx = ctx;
    }

    public FileDownloadResponse run()
    {
        String[] loc = null;
        boolean IsAssembled = false;
        long fileSize = _req.getUserFile().getFilesize();

        // Version 0 or the current version reads the stored copy from its two locations; any other
        // version is rebuilt first.
        if (_req.getVersion() != 0 && _req.getVersion() != _req.getUserFile().getVersion())
        {
            log.info("Download version:" + _req.getVersion());
            AssembleFileResponse afr = null;

            try
            {
                // The rebuilt version lives in a single temporary file, so loc then holds one path
                // and IsAssembled marks that file for removal.
                afr = AssembleFile.assembleBackupFile(_req.getUserFile(), _req.getVersion(), log, ctx);
                loc = new String[] { afr.getFilePath() };
                fileSize = afr.getFileSize();
                IsAssembled = true;
            }
            catch (Exception e)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Assembled older version error:").append(e.getMessage());
                log.error(msg.toString());

                if (afr != null && afr.getFilePath().trim().length() > 0)
                {
                    FileTools.removeTemporaryFile(afr.getFilePath(), log);
                }
                // The reported size falls back to the stored file size when there is no rebuild
                // result or the result reports 0 bytes.
                return new FileDownloadResponse(999, afr == null ? fileSize : (afr.getFileSize() == 0 ? fileSize : afr.getFileSize()), msg.toString());
            }
            log.info("Assembled old version success, path:" + loc[0]);        	
        }
        else
        {
            loc = new String[] { _req.getUserFile().getLocation1(), _req.getUserFile().getLocation2() };
        }

        DualFileInputStream fi = null;

        try
        {
            // The stream's own size replaces the expected one for the offset check, the headers
            // and the reported size.
            fi = new DualFileInputStream(loc, fileSize);
            fileSize = fi.getFileSize();
        }
        catch (IOException e)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Open file error:").append(e.getMessage());
            log.error(msg.toString());

            if (IsAssembled)
            {
                FileTools.removeTemporaryFile(loc[0], log);
            }

            return new FileDownloadResponse(999, fileSize, msg.toString());
        }

        // An offset equal to the size is accepted and sends zero bytes. Example: with size 1000,
        // offset 400 seeks to byte 400 and sends 600 bytes, while 1001 or -1 returns status 3.
        if (_req.getOffset() > fileSize || _req.getOffset() < 0)
        {
            String msg = "Setting file offset incorrect (" + _req.getOffset() + ")";
            log.error(msg);
            IOUtils.closeQuitely(fi);
            if (IsAssembled)
            {
                FileTools.removeTemporaryFile(loc[0], log);
            }
            return new FileDownloadResponse(3, fileSize, msg);
        }
        else if (_req.getOffset() > 0) // resume
        {
            // Shrinks the size first so that Content-Length and the reported size count only the
            // bytes after the offset.
            fileSize -= _req.getOffset();
            try
            {
                fi.seek(_req.getOffset());
            }
            catch (EOFException eo)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Setting file offset beyond the end of file:").append(eo.getMessage());
                log.error(msg.toString());
                IOUtils.closeQuitely(fi);

                if (IsAssembled)
                {
                    FileTools.removeTemporaryFile(loc[0], log);
                }
                return new FileDownloadResponse(3, fileSize, msg.toString());
            }
            catch (IOException e)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Setting file offset error:").append(e.getMessage());
                log.error(msg.toString());
                IOUtils.closeQuitely(fi);

                if (IsAssembled)
                {
                    FileTools.removeTemporaryFile(loc[0], log);
                }
                return new FileDownloadResponse(999, fileSize, msg.toString());
            }
        }

        try
        {
            setHttpResponseHeader(fileSize);
        }
        catch (APIException e1)
        {
            e1.printStackTrace();
            StringBuilder msg = new StringBuilder();
            msg.append("Setting http response header error:").append(e1.getMessage());
            log.error(msg.toString());
            return new FileDownloadResponse(999, fileSize, msg.toString());
        }

        try
        {
            // Copies in BUFFER_SIZE chunks until read returns -1; the response stream is closed
            // here, so nothing more can be written after a successful run.
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while (-1 != (len = fi.read(buf)))
            {
                _req.getHttpServletResponse().getOutputStream().write(buf, 0, len);
            }

            _req.getHttpServletResponse().getOutputStream().flush();
            _req.getHttpServletResponse().getOutputStream().close();
            fi.close();
        }
        catch (IOException e)
        {
            StringBuilder msg = new StringBuilder();
            int errCode = 999;

            // A client that disconnects mid-copy surfaces as Tomcat's ClientAbortException and is
            // reported as 228 without a stack trace; other read or write errors give 999.
            if (e instanceof ClientAbortException)
            {
                msg.append("Download fail:Client Abort");
                errCode = 228;
            }
            else
            {
                e.printStackTrace();
                msg.append("Download error:").append(e.getMessage());
            }

            log.error(msg.toString());
            IOUtils.closeQuitely(fi);

            if (IsAssembled)
            {
                FileTools.removeTemporaryFile(loc[0], log);
            }
            return new FileDownloadResponse(errCode, fileSize, msg.toString());
        }

        if (IsAssembled)
        {
            FileTools.removeTemporaryFile(loc[0], log);
        }
        return new FileDownloadResponse(0, fileSize);
    }

    /**
     * Sets the content type, Content-Length and Content-Disposition headers; the file's raw name
     * must not be null, since it is always re-encoded below.
     */
    private void setHttpResponseHeader(long fileSize) throws APIException
    {
        String fileName = _req.getUserFile().getRawfilename();
        MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
        String ext = _req.getUserFile().getFileextension();
        String contentType = _req.getUserFile().getMimetype();

        // The content type falls back from the stored MIME type to the cached type for the
        // extension, then to javax.activation's lookup by file name, which answers
        // application/octet-stream for unknown names.
        if (contentType == null || contentType.trim().length() == 0)
        {
            contentType = MimeTypeDAO.getInstance().getTypeNameFromCache(ext);
        }
        
        if(contentType == null || contentType.trim().length() == 0) 
        {
            contentType = mimetypesFileTypeMap.getContentType(fileName);
        }
        
        _req.getHttpServletResponse().setContentType(contentType);
        // Length of file in bytes.
		_req.getHttpServletResponse().setHeader("Content-Length",String.valueOf(fileSize)); 

        if (_req.getUserAgent() != null && _req.getUserAgent().toLowerCase().contains("msie"))
        {
            try
            {
                // For MSIE agents the name is percent-encoded as UTF-8; URLEncoder turns spaces
                // into +, so these become %20, and my report.pdf becomes my%20report.pdf.
                fileName = URLEncoder.encode(fileName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Doing url encode file name error:").append(e.getMessage());
                throw new APIException(999, msg.toString(), e);
            }
            fileName = fileName.replace("+", "%20");
        }

        try
        {
            // Each UTF-8 byte becomes one ISO-8859-1 character, so a header writer that emits
            // ISO-8859-1 sends the name's UTF-8 bytes unchanged.
            fileName = new String(fileName.getBytes("UTF-8"), "ISO8859_1");
        }
        catch (UnsupportedEncodingException e)
        {
            StringBuilder msg = new StringBuilder();
            msg.append("Encoding file name to ISO8859_1 error:").append(e.getMessage());
            throw new APIException(999, msg.toString(), e);
        }

        // Inline display needs both preview 1 and an extension on the list; anything else,
        // including preview 1 with an exe file, is sent as an attachment.
        if (_req.getPreview() == 1 && previewExtension.indexOf("|" + ext.trim().toLowerCase() + "|") >= 0) {
			_req.getHttpServletResponse().addHeader("Content-Disposition","inline; filename=\"" + fileName + "\"");
			// render previewed content in an isolated origin without script execution
			_req.getHttpServletResponse().setHeader("Content-Security-Policy", "sandbox");
			// Stops the browser from guessing a content type other than the one set above.
			_req.getHttpServletResponse().setHeader("X-Content-Type-Options", "nosniff");
        } else {
        	_req.getHttpServletResponse().addHeader("Content-Disposition","attachment; filename=\"" + fileName + "\"");
        }

        // These cache headers are added only for agents with msie after their first character.
        if (_req.getUserAgent().indexOf("msie") > 0)
        {
            _req.getHttpServletResponse().addHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            _req.getHttpServletResponse().addHeader("Pragma", "public");
        }
    }
}
