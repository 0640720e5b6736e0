/*
 * Parses the short query parameters of a direct download into typed fields, with defaults for
 * anything absent or malformed. Each numeric parameter is read only when non-blank and is
 * converted with NumberUtils, so bad text yields the default instead of an exception: -999 for the
 * file id and 0 for the rest. The file name arrives Base64-encoded in rn. It is kept both raw, as
 * the display value, and decoded as UTF-8.
 */
package net.obmevia.api.filerelay.directio;

import com.zallenor.utils.codec.Base64;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DirectDownloadRequest {

    /**
     * -999 marks a missing or unparseable fi, and DirectDownload rejects any negative id.
     */
    private long _fileId = -999;
    private long _offset = 0;
    private int _preview = 0;
    private String _computerSeq = null;
    private int _version = 0;

    private String _name = null;

    private String _display = null;
    private String _responseURL = null;
    
    private boolean forceUrlEncode = false;
    
    private boolean fetchCompanionFile = false;
    private String companionFileType = null;

    public DirectDownloadRequest(HttpServletRequest req) {

        String tmp = null;

        // cs and u are stored as given and may be null. DirectDownload passes u as the redirect
        // target for error responses.
        _computerSeq = req.getParameter("cs");

        _responseURL = req.getParameter("u");

        tmp = req.getParameter("fi");
        if (tmp != null && tmp.trim().length() > 0) {
            // Example: fi=123 gives 123, while fi=abc gives -999.
            _fileId = NumberUtils.toLong(tmp, -999);
        }

        tmp = req.getParameter("of");
        if (tmp != null && tmp.trim().length() > 0) {
            _offset = NumberUtils.toLong(tmp, 0);
        }
        
        tmp = req.getParameter("pv");
        if (tmp != null && tmp.trim().length() > 0) {
            _preview = NumberUtils.toInt(tmp, 0);
        }

        tmp = req.getParameter("ve");
        if (tmp != null && tmp.trim().length() > 0) {
            _version = NumberUtils.toInt(tmp, 0);
        }

        //rn - file name after base 64 encoding
        tmp = req.getParameter("rn");
        if (tmp != null && tmp.trim().length() > 0) {
            _display = tmp;
            try {
                // If the charset is unsupported, the exception is ignored. _name then stays null
                // while _display keeps the encoded text.
                _name = Base64.decodeFastToString(_display, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
            }
        }
        
        tmp = req.getParameter("fue");
        if (!StringUtils.isBlank(tmp)){
            // Any value other than 1, including non-numeric text parsed as 0, leaves
            // forceUrlEncode false.
            int onOrOf = NumberUtils.toInt(tmp, 0);
            //0 = false, 1=true
            this.forceUrlEncode = (1==onOrOf);
        }
        
        //cpt - companion file type; a non-blank value requests the companion file
        tmp = req.getParameter("cpt");
        if (!StringUtils.isBlank(tmp)){
          this.companionFileType = tmp;
          this.fetchCompanionFile = true;
        }
    }

    public long getFileId() {
        return _fileId;
    }

    public long getOffset() {
        return _offset;
    }
    public int getPreview() {
        return _preview;
    }

    public String getComputerSeq() {
        return _computerSeq;
    }

    public int getVersion() {
        return _version;
    }

    public String getResponseURL() {
        return _responseURL;
    }

    public String getDisplay() {
        return _display;
    }

    public String getName() {
        return _name;
    }

	/**
	 * The only mutator, which lets a caller replace the offset parsed from the of parameter.
	 */
	public void setOffset(long _offset) {
		this._offset = _offset;
	}
	/**
	 * True when the request's "fue" parameter is 1.
	 */
    public boolean isForceUrlEncode(){
        return this.forceUrlEncode;
    }
    
	public boolean isFetchCompanionFile() {
		return fetchCompanionFile;
	}
    
	public String getCompanionFileType() {
		return companionFileType;
	}
    
    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();
        msg.append("FileId = ").append(_fileId);
        msg.append(", FileName = ").append(_name);
        msg.append(", Display = ").append(_display);
        msg.append(", Preview = ").append(_preview);
        msg.append(", ComputerSeq = ").append(_computerSeq);
        msg.append(", Version = ").append(_version);
        msg.append(", Offset = ").append(_offset);
        msg.append(", ResponseURL = ").append(_responseURL);
        msg.append(", ForceUrlEncode = ").append(this.forceUrlEncode);
        // The companion type is printed only when one was requested.
        if (this.fetchCompanionFile){
        	msg.append(", CompanionFileType = ").append(this.companionFileType);
        }
        return msg.toString();
    }
}
