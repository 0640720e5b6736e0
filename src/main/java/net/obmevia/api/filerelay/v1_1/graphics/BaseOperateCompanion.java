/*
 * Serves a derived version of a stored file (a companion file) over HTTP, as a template whose
 * request checks, parameters and content generation come from subclasses. process runs a fixed
 * order: validate the request, set parameters, load the file record and check the caller may read
 * it, then decide whether the cached companion record can be reused. A current record is touched,
 * and the If-Modified-Since header may end the request with 304; a stale one is deleted, and the
 * subclass builds a new one, typically stored through insertCompanionFile. The chosen record's
 * content is then streamed through CompanionResponse, with the file's last scan time as
 * Last-Modified.
 */
package net.obmevia.api.filerelay.v1_1.graphics;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.dao.omnistore.model.CompanionFileModal;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;
import com.zallenor.utils.DBUtils;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.ValidateTokenFilter;
import net.obmevia.api.filerelay.AmosFileOutputStream;
import net.obmevia.api.filerelay.utils.AmosUtils;
import net.obmevia.dao.omnistore.CompanionFileDAO;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.GroupAwareEntryManager;
import net.obmevia.dao.omnistore.TokenTableDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.StorageLocationModal;
import net.obmevia.dao.omnistore.modal.UserFileTable;

public abstract class BaseOperateCompanion {
	/** Using cache from browser */
	private final int BROWSER_CACHE = -304;
	/** File not existed */
	private final int FILE_NOT_EXISTED = 219;
	/**
	 * Response header that carries the APIException return code on failures.
	 */
	private final String HEADER_STATUS = "X-Omni-Status";

	public final void process(HttpServletRequest req, HttpServletResponse rsp,
			ServletContext ctx) throws APIException, IOException {
		// 檢查必須要的參數
		UserFileTable userFileTable = null;
		CompanionFileIsRenew cfr = null;
		// setParameter must run before getFileId and getType, since subclasses answer those from
		// what it stored.
		try {
			checkRequest(req);
			ThreadLocalLogger.getInstance().info("check Request ok!");

			// 設定參數
			setParameter(req);

			// 獲得userFileTable
			userFileTable = getUserFileTableAndCheckOwner(getFileId());
			ThreadLocalLogger.getInstance().info(
					"check file exist and it owner ok!");

			// 判斷是否更新的以及獲得CompanionFileTable
			cfr = checkCompanionFileIsRenew(userFileTable, req, ctx, getType());
			ThreadLocalLogger.getInstance().info(
					StringUtils.objcat(
							"check CompanionFile exist and isRenew ok! isRenew = ",
							cfr.isRenew(), ", type = ", getType()));
		} catch (APIException e) {
			// Error mapping: code 2 (no account for the token) gives 403, 219 gives 404 and 417
			// gives 417. Any other code, including 245 and 999, gives 500.
			if (null != e.getReturnCode())
				rsp.setHeader(HEADER_STATUS, e.getReturnCode().toString());

			switch (e.getErrorCode()) {
			case BROWSER_CACHE:
				// 使用客戶端的cache
				ThreadLocalLogger.getInstance().info("Using cache from browser!");
				// The 304 path returns without throwing, so the caller sees a normal completion.
				rsp.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			case 2:
				rsp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				break;
			case FILE_NOT_EXISTED:
				rsp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
				break;
			case 417:
				rsp.sendError(HttpServletResponse.SC_EXPECTATION_FAILED,
						e.getMessage());
				break;
			default:
				rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						e.getMessage());
				break;
			}
			// Rethrown after the error status is sent, so the servlet can still log the failure
			// and set its own header.
			throw e;
		}

		// 實際執行圖像處理，並插入到CompanionFileTable中
		if (cfr.isRenew()) {
			cfr.setCompanionFile(handleAmosProcessorAndCompanionFile(
					userFileTable, ctx));
			ThreadLocalLogger
					.getInstance()
					.info("deal with amos process and insert to CompanionFileTable ok!");
		}
		ThreadLocalLogger.getInstance().info(cfr.getCompanionFile().toString());
		// 把圖像文件輸出给客户端
		responseAll(cfr.getCompanionFile(), userFileTable,
				getChangeFileName(userFileTable), req, rsp, ctx, getPreview(),
				getUrlEncoded());
		ThreadLocalLogger.getInstance().info("response success finish!");
	}

	/** 檢查必須的參數 */
	protected abstract void checkRequest(HttpServletRequest req) throws APIException;

	/** 設定其他參數 */
	protected abstract void setParameter(HttpServletRequest req) throws APIException;

	/** 返回fileId */
	protected abstract long getFileId();

	/** 返回類別 */
	protected abstract String getType();

	/** 返回preview */
	protected abstract String getPreview();

	/** 返回UrlEncoded */
	protected abstract boolean getUrlEncoded();

	/** 改變文件名 */
	protected abstract String getChangeFileName(UserFileTable userFileTable);

	/**
	 * 生成CompanionFileModal，需包含搬資料到CompanionFileModal中
	 */
	protected abstract CompanionFileModal handleAmosProcessorAndCompanionFile(
			UserFileTable userFileTable, ServletContext ctx)
			throws APIException, IOException;

	/**
	 * @description 取得userFileTable，並檢查owner，若不是owner直接丟出錯誤
	 * @throws APIException
	 */
	private UserFileTable getUserFileTableAndCheckOwner(long fileId)
			throws APIException {
		// A missing record maps to 219 (HTTP 404). Any SQL failure, including one raised inside
		// checkOwner, becomes code 999 with the SQL return code.
		UserFileTable userFileTable = null;
		try {
			// 找出userFileTable
			userFileTable = UserFileTableDAO.GetUserFileByFileId(fileId);
			if (null == userFileTable) {
				throw new APIException(
						FILE_NOT_EXISTED,
						StringUtils
								.objcat("Get user file information fail: No record found, FileId = ",
										fileId),
						ReturnCode.WRELAY_FILEER);
			}
			checkOwner(userFileTable);
			return userFileTable;
		} catch (SQLException e) {
			ThreadLocalLogger
					.getInstance()
					.error("(SQLException)get UserFileTable And CheckOwner function fail! fileId = "
							+ fileId, e);
			throw new APIException(999, e,
					ReturnCode.WRELAY_SQLERR);
		}
	}

	/**
	 * @description 檢查是否為owner，若不是則丟出錯誤
	 * @throws SQLException
	 * @throws APIException
	 */
	private void checkOwner(UserFileTable userFileTable) throws SQLException,
			APIException {
		// 取得account
		String token = ValidateTokenFilter.getUserToken();
		// An unknown token yields code 2, which process answers with 403.
		AccountInfo accountInfo = TokenTableDAO.getAccountByToken(token);
		if (null == accountInfo) {
			throw new APIException(
					2,
					"Fetching user information by token fail: Record not found",
					ReturnCode.WRELAY_ATHFIL);
		}

		// 檢查是不是該檔owner
		if (userFileTable.getAccount() != accountInfo.getAccount()) {
			// Files owned by content-provider accounts skip the ACL check for any authenticated
			// account; other foreign files need the read mask.
			if (!GroupAwareEntryManager.getInstance().isContentProvider(
					userFileTable.getAccount())) {
				GroupAwareEntryManager.GroupAwareAccessibility acl = GroupAwareEntryManager
						.getInstance().access(accountInfo.getAccount(),
								userFileTable.getFileid(), false,
								GroupAwareEntryManager.MASK_READ);
				if (!acl.isAccessable()) {
					// A denied group-aware entry reports 245 (HTTP 500 in process), while a plain
					// denial reports 219 so the file looks absent (HTTP 404).
					if (acl.isGroupAware()) {
						throw new APIException(
								245,
								"The operator not the owner, and file is not sharing. Access deny!",
								ReturnCode.WRELAY_DENIED);
					} else {
						throw new APIException(
								FILE_NOT_EXISTED,
								"The operator not the owner, and file is not sharing. Access deny!",
								ReturnCode.WRELAY_DENIED);
					}
				}
			}
		}
	}

	/**
	 * Returns the cached record of this type together with the renew decision; when renewal is
	 * needed the returned record is either null or already deleted.
	 */
	private CompanionFileIsRenew checkCompanionFileIsRenew(
			UserFileTable userFileTable, HttpServletRequest req,
			ServletContext ctx, String type) throws APIException, IOException {
		CompanionFileModal companionFile = null;
		boolean isRenew = false;

		try {
			// 取得CompanionFile
			companionFile = CompanionFileDAO.getCompanionFileByIdType(
					userFileTable.getFileid(), type);

			if (null == companionFile)
				isRenew = true;
			else {
				// The record is stale when it was created before the file's last scan. For
				// example, created at 10:00 and scanned at 10:05 gives compareTo < 0, so it is
				// regenerated, while equal times keep it.
				isRenew = companionFile.getCreatedTime().compareTo(
						new Timestamp(userFileTable.getLastScanTime().getTime())) < 0;
				if (!isRenew) {
					// 確認圖像檔實體是否仍存在
					AmberOSToken amosToken = getAmosToken(ctx);
					// Even a current record is regenerated when its stored object no longer exists
					// at its locations.
					isRenew = !AmosUtils.fileExists(amosToken,
							companionFile.getLocation1(),
							companionFile.getLocation2());
				}
			}

			// The record is updated before the cache check, so it is touched even when the request
			// then ends with 304.
			if (!isRenew && (null != companionFile)) {
				// 更新CompanionFileTable，並檢查客戶端cache
				CompanionFileDAO.updateCompanionFileTable(companionFile);
				browseCache(req, userFileTable);
			} else if (isRenew && (null != companionFile)) {
				// Deleted first so the subclass can insert a new record for the same file and
				// type.
				deleteCompanionFile(companionFile);
			}

		} catch (SQLException e) {
			ThreadLocalLogger
					.getInstance()
					.error("(SQLException)check CompanionFile Is Renew function fail! Fileid = "
							+ userFileTable.getFileid() + ", type = "
							+ this.getType(), e);
			throw new APIException(999, e,
					ReturnCode.WRELAY_SQLERR);
		} catch (RestAPIException e) {
			ThreadLocalLogger
					.getInstance()
					.error("(RestAPIException)check CompanionFile Is Renew function fail! Fileid = "
							+ userFileTable.getFileid() + ", type = "
							+ this.getType(), e);
			// Failures of the storage existence check map to 999 with the AMBFEF return code.
			throw new APIException(999,
					"check CompanionFile Is Renew function fail!", e,
					ReturnCode.WRELAY_AMBFEF);
		}

		CompanionFileIsRenew companionFileIsRenew = new CompanionFileIsRenew();
		companionFileIsRenew.setCompanionFile(companionFile);
		companionFileIsRenew.setRenew(isRenew);
		return companionFileIsRenew;
	}

	/**
	 * @description 刪除CompanionFileTable紀錄，若不是原檔則把實體位置放入回收表
	 * @throws SQLException
	 * @throws APIException
	 */
	private void deleteCompanionFile(CompanionFileModal companionFile)
			throws SQLException, APIException {
		// The recycle insert and the record delete share one transaction, so an SQL failure rolls
		// back both.
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			conn.setAutoCommit(false);
			if (!companionFile.getIsOrigFile()) {
				StorageLocationModal metadataLocation = new StorageLocationModal(
						new String[] { companionFile.getLocation1(),
								companionFile.getLocation2() }, false);

				// A failed recycle insert is only logged; the record delete still commits.
				if (!UserFileTableDAO.UpdateRecyledLocation(metadataLocation,
						conn)) {
					ThreadLocalLogger
							.getInstance()
							.error("Putting old subsidiary metadata into recycled table fail!");
				}
			}
			CompanionFileDAO.deleteCompanionFileTable(companionFile, conn);
			conn.commit();
		} catch (SQLException e) {
			DBUtils.rollback(conn);
			ThreadLocalLogger.getInstance().error(
					"(SQLException)delete CompanionFile fail!", e);
			throw new APIException(999, e,
					ReturnCode.WRELAY_SQLERR);
		} finally {
			// Auto-commit is switched back on before close, so the connection is not left in
			// manual-commit mode.
			if ((null != conn) && (!conn.getAutoCommit()))
				conn.setAutoCommit(true);
			DBUtils.close(conn);
		}
	}

	/**
	 * @description 是否啟用客戶端cache，若為true則丟出錯誤碼304
	 * @throws APIException
	 */
	private void browseCache(HttpServletRequest req,
			UserFileTable userFileTable) throws APIException {
		String modified_Since = req
				.getHeader("If-Modified-Since");
		// A missing or blank header skips the check, so the content is sent in full.
		if ((null != modified_Since) && (modified_Since.trim().length() > 0)) {
			SimpleDateFormat sdf = new SimpleDateFormat(
					FileRelayAPIConfig.DATE_FORMAT_GMT.getPattern(),
					FileRelayAPIConfig.DATE_FORMAT_GMT.getLocale());
			sdf.setTimeZone(FileRelayAPIConfig.DATE_FORMAT_GMT.getTimeZone());

			Date since = null;
			try {
				// An unparseable date is not ignored: it becomes code 999 and the client gets 500.
				since = sdf.parse(modified_Since);
			} catch (ParseException e) {
				throw new APIException(
						999,
						StringUtils
								.objcat("Conver If-Modified-Since (",
										modified_Since,
										") to date error",
										", Error Message:",
										e.getMessage(),
										", Error Offset:",
										e.getErrorOffset()), e,
						ReturnCode.WRELAY_PARESF);
			}
			// Header dates have whole seconds, and so has the stored last scan time, so a client
			// echoing Last-Modified gets a 304.
			if ((null != since)
					&& (since.compareTo(userFileTable.getLastScanTime()) >= 0))
				throw new APIException(BROWSER_CACHE,
						"SC_NOT_MODIFIED",
						ReturnCode.WRELAY_BROWCA);
		}
	}

	/**
	 * 回傳圖像原檔给客戶端
	 * 
	 */
	private void responseAll(CompanionFileModal companionFile,
			UserFileTable userFileTable, String fileName, HttpServletRequest req,
			HttpServletResponse rsp, ServletContext ctx, String preview,
			boolean urlEncoded) throws APIException, IOException {
		// Both stored locations are turned into storage-service HTTP URLs with the configured
		// pattern and read through a single input stream.
		String compFile1 = AmberOSUtils.smbPath2AmosHttpURL(
				FileRelayAPIConfig.AMOS_URL_PATTERN,
				companionFile.getLocation1());
		String compFile2 = AmberOSUtils.smbPath2AmosHttpURL(
				FileRelayAPIConfig.AMOS_URL_PATTERN,
				companionFile.getLocation2());
		String[] compFiles = new String[] { compFile1, compFile2 };
		AmosFileInputStream in = null;

		try {
			AmberOSToken amosToken = getAmosToken(ctx);
			in = AmberOSFacade.getInstance(amosToken)
					.createFileInputStream(compFiles);
			CompanionResponse response = new CompanionResponse(companionFile,
					rsp, preview);
			// Last-Modified and the ETag come from the file's last scan time, the same value
			// browseCache compares against. A null charset means UTF-8 for downloads. The returned
			// result model is not checked, so a copy failure is only logged inside
			// CompanionResponse.
			response.SendResponseWithAll(in, fileName,
					userFileTable.getLastScanTime(), null,
					req.getHeader("User-Agent"), urlEncoded);
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error(
					"(RestAPIException)response fail!", e);
			throw new APIException(999,
					"response fail!", e, ReturnCode.WRELAY_AMBFIF);
		} finally {
			// Covers failures before CompanionResponse takes the stream, since CompanionResponse
			// closes it on its own path.
			if (null != in)
				IOUtils.closeQuitely(in);
		}
	}

	/**
	 * Keeps the original error code but swaps in the token-failure return code, so the status
	 * header shows which step failed.
	 */
	private AmberOSToken getAmosToken(ServletContext ctx) throws IOException,
			APIException {
		try {
			return AmosUtils.getAmosToken(ctx);
		} catch (APIException e) {
			throw new APIException(e.getErrorCode(), e,
					ReturnCode.WRELAY_AMBTKF);
		}
	}

	/**
	 * Lets checkCompanionFileIsRenew return the looked-up record and the renew decision together.
	 */
	private class CompanionFileIsRenew {
		private CompanionFileModal companionFile;
		private boolean isRenew = false;

		private CompanionFileModal getCompanionFile() {
			return companionFile;
		}

		private void setCompanionFile(CompanionFileModal companionFile) {
			this.companionFile = companionFile;
		}

		private boolean isRenew() {
			return isRenew;
		}

		private void setRenew(boolean isRenew) {
			this.isRenew = isRenew;
		}
	}

	/**
	 * 把圖像資料插入到CompanionFileTable中
	 */
	public CompanionFileModal insertCompanionFile(long fileId,
			AmberOSToken amosToken, AmosFileOutputStream fo)
			throws APIException {
		// The record takes both locations from the output stream and a random UUID as its ID. Its
		// size is read back from storage, not counted locally.
		CompanionFileModal companionFile = new CompanionFileModal();
		try {
			companionFile.setOrigFileId(fileId);
			companionFile.setType(this.getType());
			companionFile.setLocation1(fo.getLocation1());
			companionFile.setLocation2(fo.getLocation2());
			companionFile.setCompanionID(UUID.randomUUID().toString());
			companionFile.setFileSize(AmosUtils.getFileSize(amosToken,
					fo.getLocation1(), fo.getLocation2()));
			ThreadLocalLogger.getInstance().info(
					StringUtils.objcat("media metadata file size = ",
							companionFile.getFileSize()));
			// Every new record is written with state 10.
			companionFile.setState(10);
			ThreadLocalLogger.getInstance().info(companionFile.toString());

			CompanionFileDAO.insertCompanionFileTable(companionFile);
			ThreadLocalLogger.getInstance().info(
					"insert CompanionFileTable success!");
			return companionFile;
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error(
					"(RestAPIException)Amos Utils get FileSize fail!", e);
			// A storage size-lookup failure and an SQL insert failure both become code 999 but
			// carry different return codes.
			throw new APIException(999,
					"Amos Utils get FileSize fail!", e,
					ReturnCode.WRELAY_AMBGFF);
		} catch (SQLException e) {
			ThreadLocalLogger.getInstance().error(
					"(SQLException)insert CompanionFile Table fail!", e);
			throw new APIException(999, e,
					ReturnCode.WRELAY_SQLERR);
		}
	}
}
