/*
 * Resolves account records and per-account storage types, turning every missing row and every SQL
 * failure into an APIException. The storage-type lookups form a chain. A file or folder id is
 * first mapped to its owning account, and that account is then looked up in the service quota
 * table. The overloads without a Connection open one, delegate to the Connection overload, and
 * close it in a finally block. The class holds no state of its own beyond the singleton reference.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.dao.omnistore.model.UserServiceQuotaModel;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.sql.Connection;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.AccountInfoDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.UserServiceQuotaDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;

public class WebAccountInfoManager {
	
	private static WebAccountInfoManager self = new WebAccountInfoManager();
	
	private  WebAccountInfoManager(){}
	
	public static WebAccountInfoManager getInstance(){
		return self;
	}
	
	/**
	 * A missing account raises code 2. SQL errors are logged and rewrapped as code 999, so callers
	 * only ever see APIException.
	 */
	public AccountInfo getAccountInfo(long account) throws APIException{
		 try {
			 AccountInfo accountInfo = AccountInfoDAO.getAccountInfoByAccount(account);
			 if(accountInfo ==null ){
				 throw new APIException(2,StringUtils.objcat("Account #",account," doesn't exist!"));
			 }
			 
			 return accountInfo;
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}
	}
	
	public Integer getStorageTypeByFolderOwner(long folderId,final Connection conn) throws APIException {
		// The DAO signals an unknown folder with -999 rather than null. That sentinel is turned
		// into an SQLException so it takes the same log-and-wrap path as a real database error,
		// ending as code 999 rather than 2.
		final long INVALID_ACCOUNT = -999L;
		try {
			long account = UserFolderTableDAO.getAccountByFolderId(folderId,conn);
			if (INVALID_ACCOUNT == account) { throw new SQLException(StringUtils.objcat("FolderID ", folderId, " is not found!")); }
			return this.getStorageTypeByAccount(account, conn);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		} 
		
	}
	
	/**
	 * This overload owns the connection it opens, and the finally block closes it whether the
	 * lookup returns or throws.
	 */
	public Integer getStorageTypeByAccount(long account) throws APIException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getStorageTypeByAccount(account,conn);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		} finally{
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Uses the caller's connection and never closes it. A missing quota row raises code 2 inside
	 * the try, but it escapes unchanged because only SQLException is caught.
	 */
	public Integer getStorageTypeByAccount(long account,final Connection conn) throws APIException {
		UserServiceQuotaModel model = null;
		try {
			model = UserServiceQuotaDAO.selectByAccount(conn,account);
			if (null == model) { throw new APIException(2, StringUtils.objcat("Account #", account, " doesn't exist!")); }

			return model.getStorageType();
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}

	}
	
	public Integer getStorageTypeByFileOwner(long fileId) throws APIException {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			return getStorageTypeByFileOwner(fileId, conn);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		} finally {
			DBUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Uses the same -999 sentinel handling as the folder variant: an unknown file id ends as code
	 * 999.
	 */
	public Integer getStorageTypeByFileOwner(long fileId,final Connection conn) throws APIException {
		final long INVALID_ACCOUNT = -999L;
		try {
			long account = UserFileTableDAO.getAccountByFileId(fileId,conn);
			if (INVALID_ACCOUNT == account) { throw new SQLException(StringUtils.objcat("FileID ", fileId, " is not found!")); }
			return getStorageTypeByAccount(account, conn);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(e);
			throw new APIException(999, e);
		}
	}

}
