/*
 * Works out from request attributes, the UPLOAD_SINGLE_FILESIZE_ENABLE system variable and config
 * whether a single upload has a size cap and what it is. The constructor does all the work, and
 * the getters only read the result.
 */
package net.obmevia.api.filerelay.binaryio;

import javax.servlet.http.HttpServletRequest;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.FileRelayUtilConstant;
import net.obmevia.dao.omnistore.SystemVariablesDAO;
import net.obmevia.dao.omnistore.modal.UserServiceQuota;

import org.apache.commons.lang.math.NumberUtils;

public class UploadFileSizeConstraint {
	
	private long maxFileSize;
	private boolean isFileSizeLimited;
	
	public UploadFileSizeConstraint(HttpServletRequest req){
		init(req);
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	public boolean isFileSizeLimited() {
		return isFileSizeLimited;
	}
	
	private void init(HttpServletRequest req){
		UserServiceQuota packageInfo = (UserServiceQuota)req.getAttribute("webrelay.PackageInfo");
		boolean ENABLE_UPLOAD_LIMITED = NumberUtils.toInt(
				SystemVariablesDAO.getInstance().getValue("UPLOAD_SINGLE_FILESIZE_ENABLE"), 0) == 1;
		String SID=(String)req.getAttribute("webrelay.SID");
		// For web session ids with the config switch on, the cap is the larger of the config
		// maximum and the package maximum and always applies, e.g. 100 and 500 give 500. Without
		// package info, both fields stay at their defaults of 0 and false.
		if ((FileRelayUtilConstant.WEBSTORAGE_DESKTOP_WEB.equals(SID)) || (FileRelayUtilConstant.WEBSTORAGE_MOBILE_WEB.equals(SID))) {
			if (packageInfo != null) {
				if(FileRelayAPIConfig.FILESIZE_LIMIT_ENABLE){
					maxFileSize = Math.max(FileRelayAPIConfig.UPLOAD_MAX_FILESIZE, packageInfo.getMaxFileSize());
					isFileSizeLimited = true;
				}
				else{
					maxFileSize = packageInfo.getMaxFileSize();
					isFileSizeLimited = (maxFileSize > 0 && ENABLE_UPLOAD_LIMITED);
				}
			}
		} else if (packageInfo != null) {
			maxFileSize = packageInfo.getMaxFileSize();
			isFileSizeLimited = (maxFileSize > 0 && ENABLE_UPLOAD_LIMITED);
		}
		else{
			isFileSizeLimited = false;
		}
	}
}
