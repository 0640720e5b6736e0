/*
 * Streams a ZIP of a user's chosen files and folders straight into the HTTP response. initPage
 * binds the request's log ID and sets download headers. checkParas validates the comma-separated
 * file and folder ID lists and the account attribute, and start looks up the records and writes
 * entries. File rows are read from AMOS by their two locations. Folder rows become directory
 * entries that are walked recursively through readFilesOfFolder and addUserFileToZip, with the
 * path prefix growing at each level. Failures surface as APIException codes.
 */
package com.brireria.servlet.control;

import com.brireria.util.LocationToAmos;
import com.brireria.util.ZipCompressFiles;
import com.brireria.utils.StringUtil;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.APIUtils;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.IOUtils;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.controller.ControlAction;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.AccountInfo;
import net.obmevia.dao.omnistore.modal.UserFileTable;
import net.obmevia.dao.omnistore.modal.UserFolderTable;

import org.apache.log4j.Logger;

public class ZipFilesHttpDownload extends ControlAction {

	/** log */
	private static final Logger log = Logger
			.getLogger(ZipFilesHttpDownload.class);

	/** ZIP的壓縮檔 */
	private static final String ZIP_EXTENSION = ".zip";

	/**
	 * Request Parameters 初始化設定。<br>
	 * 
	 * 設定Response的參數。<br>
	 * 指定Log ID。<br>
	 * 設定輸出Zip的檔名為[filename.zip]。<br>
	 * 自動加上.zip。<br>
	 */
	@Override
	protected void initPage(HttpServletRequest request,
			HttpServletResponse response) throws APIException {
		// The start line is logged before the logger is bound to this request's UUID on the next
		// line.
		ThreadLocalLogger.getInstance().info("=======Zip Download Start=======");
		String uuid = APIUtils.getLogUUID(request);
		ThreadLocalLogger.getInstance().init(log, uuid);

		/* 使用者要下載的檔名 */
		String def_fileName = UUID.randomUUID().toString() + ZIP_EXTENSION;
		String filename = StringUtil.replaceNullandEmpty(
				stripHeaderChars(request.getParameter("filename")), def_fileName);
		// Adds .zip only when the name holds no ".zip" anywhere: "report" becomes "report.zip",
		// but "a.zip.txt" is kept as is.
		filename = filename.lastIndexOf(ZIP_EXTENSION) < 0 ? filename += ZIP_EXTENSION
				: filename;

		response.setContentType("application/zip");
		// This call replaces the type set just above, so the response goes out as
		// application/x-download.
		response.setContentType("application/x-download");
		response.setHeader("Content-Disposition", "attachment;filename=\""
				+ filename + "\"");
	}

	/**
	 * 移除檔名中的控制字元、雙引號及反斜線，以便放入Content-Disposition的引號字串中
	 */
	private static String stripHeaderChars(String name) {
		// Strips control characters, double quotes and backslashes, e.g. a"b\c becomes abc, so the
		// name cannot end the quoted filename early or add header lines.
		return name == null ? null : name.replaceAll("[\\p{Cntrl}\"\\\\]", "");
	}

	/**
	 * 檢查Request Parameters是否正確。<br>
	 * 
	 * 檢查fiIds(File ID)、foIds(Folder ID)、token是否為空及格式是否正確。<br>
	 * 不正確時丟出APIException。<br>
	 */
	@Override
	protected boolean checkParas(HttpServletRequest request,
			HttpServletResponse response) throws APIException {
		/* Request的驗證結果 */
		boolean isPass = true;

		/* request傳入的參數 */
		String fiIds = request.getParameter("fiIds");
		String foIds = request.getParameter("foIds");
		AccountInfo accountInfo = (AccountInfo) request
				.getAttribute("webrelay.AccountInfo");

		// Every rule is checked and logged before a single APIException 225 is thrown, so one bad
		// request can log several reasons.
		if (fiIds == null && foIds == null) {
			ThreadLocalLogger.getInstance().error("The ID is empty.");
			isPass = false;
		}

		// The pattern also accepts "" and empty segments such as "1,,2". An empty string is
		// skipped later, but an empty folder segment reaches Long.parseLong and ends as code 999.
		if (fiIds != null && !Pattern.compile("[0-9,]*").matcher(fiIds).matches()) {
			/* 有帶入fiIds的值，但是fiIds的格式不對 */
			ThreadLocalLogger.getInstance().error("The file ID is not correct.");
			isPass = false;
		}

		if (foIds != null && !Pattern.compile("[0-9,]*").matcher(foIds).matches()) {
			/* 有帶入foIds的值，但是foIds的格式不對 */
			ThreadLocalLogger.getInstance().error(
					"The folder ID is not correct.");
			isPass = false;
		}

		if (accountInfo == null) {
			ThreadLocalLogger.getInstance().error("The token is not correct.");
			isPass = false;
		}

		if (isPass == false) {
			throw new APIException(225,
					"The parameters is not corrected");
		}

		return isPass;
	}

	/**
	 * 透過傳入的fiIds和foIds集合Zip檔。<br>
	 * 
	 * 最後會回傳NULL
	 */
	@Override
	protected String start(HttpServletRequest request,
			HttpServletResponse response) throws APIException {

		try {
			/* 帳號資訊 */
			AccountInfo accountInfo = (AccountInfo) request
					.getAttribute("webrelay.AccountInfo");

			/* 帳號ID */
			long account = accountInfo.getAccount();

			/* request傳入的參數 */
			String fiIds = request.getParameter("fiIds");
			String foIds = request.getParameter("foIds");

			// Entries are written straight to the response stream, so the headers from initPage
			// must already be set.
			ZipCompressFiles zip = new ZipCompressFiles(response
					.getOutputStream());

			zipFileAndFolder(zip, account, fiIds, foIds);
			
			ThreadLocalLogger.getInstance().info(String.format("Total of File Number: %s", zip.getFileNumber()));
			ThreadLocalLogger.getInstance().info(String.format("Total of File Size: %s", zip.getFileSize()));
			
			// close is not reached if anything above throws.
			zip.close();
		} catch (SQLException e) {
			// SQL errors map to code 11, I/O errors to 4901, and a non-numeric folder ID or a REST
			// failure to 999.
			ThreadLocalLogger.getInstance().error(e.getErrorCode() + e.getMessage(),	e);
			throw new APIException(11, e);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error(4901	+ e.getMessage(), e);
			throw new APIException(4901, e);
		} catch (NumberFormatException e) {
			ThreadLocalLogger.getInstance().error(999	+ e.getMessage(), e);
			throw new APIException(999, e);
		} catch (RestAPIException e) {
			ThreadLocalLogger.getInstance().error(999	+ e.getMessage(), e);
			throw new APIException(999, e);
		}

		ThreadLocalLogger.getInstance().info("=======Zip Download End=======");
		return null;	
	}

	/**
	 * 壓縮從檔案id和資料夾id集合的檔案內容
	 */
	private void zipFileAndFolder(ZipCompressFiles zip, long account,
			String fileId, String folderID) throws SQLException, IOException,
			NumberFormatException, APIException, RestAPIException {

		/* 目錄和檔案的路徑 */
		StringBuilder path;

		// Selected files start with an empty path, so they sit at the root of the zip.
		if (fileId != null && !"".equals(fileId)) {
			path = new StringBuilder();
			List<String> files = Arrays.asList(fileId.split(","));

			if (log.isDebugEnabled()) {
				ThreadLocalLogger.getInstance().debug(
						String.format("The accont [%s] zips files have %s.",
								account, files.toString()));
			}

			/* 根據帳號id和檔案id集合,取得使用者的檔案清單 */
			List<UserFileTable> files_info = UserFileTableDAO
					.getFilesByAccount(account, files);

			addUserFileToZip(zip, account, files_info, path);
		}

		if (folderID != null && !"".equals(folderID)) {
			List<String> folders = Arrays.asList(folderID.split(","));

			if (log.isDebugEnabled()) {
				ThreadLocalLogger.getInstance().debug(
						String.format("The accont [%s] zips folders have %s.",
								account, folders.toString()));
			}

			/* 取回指定目錄裡面所有的檔案和資料夾 */
			for (int i = 0; i < folders.size(); i++) {
				UserFolderTable usertable;
				// Each folder gets a fresh path starting with its own raw name, e.g. "docs" puts
				// its contents under "docs/". An unknown folder is logged and skipped rather than
				// ending the download.
				path = new StringBuilder();

				usertable = UserFolderTableDAO.selectFolderInfoByAccount(
						account, Long.parseLong(folders.get(i)));
				if (usertable == null) {
					ThreadLocalLogger.getInstance().error(
							String.format("The folder [%s] is not exists.", folders.get(i)));
					continue;
				}
				// No directory entry is written for the selected folder itself; only folders
				// nested inside it get one, in addUserFileToZip.
				path.append(usertable.getRawfoldername() + "/");
				
				readFilesOfFolder(zip, account,
						Long.valueOf(folders.get(i)), path);
			}
		}
	}

	/**
	 * 讀取找出的folder路徑內的所有檔案和資料夾名單
	 */
	private void readFilesOfFolder(ZipCompressFiles zip, long account,
			long folderID, StringBuilder directory) throws SQLException,
			IOException, APIException, RestAPIException {

		// Called from zipFileAndFolder for each selected folder and from addUserFileToZip for each
		// nested one.
		List<UserFileTable> folder_info = UserFolderTableDAO
				.getFilesOfFolderByAccount(account, folderID);

		// An empty folder adds nothing to the zip.
		if (!folder_info.isEmpty()) {
			if (log.isDebugEnabled()) {
				ThreadLocalLogger.getInstance().debug(
						String.format("The folder [%s] has %s rows.", folderID,
								folder_info.size()));
			}

			addUserFileToZip(zip, account, folder_info, directory);
		}
	}

	/**
	 * 將檔案或資料夾寫入zip中
	 */
	private void addUserFileToZip(ZipCompressFiles zip, long account,
			List<UserFileTable> files_info, StringBuilder path)
			throws IOException, SQLException, APIException, RestAPIException {

		boolean isFileType = false;

		if (files_info.isEmpty()) {
			return;
		}

		for (UserFileTable file : files_info) {
			// A row with either location set is a file; a row with neither is a folder.
			isFileType = file.getLocation1() != null
					|| file.getLocation2() != null;

			if (isFileType) {
				ArrayList<String> list_location = new ArrayList<String>();

				list_location.add(AmberOSUtils.smbPath2AmosHttpURL(
						FileRelayAPIConfig.AMOS_URL_PATTERN,
						file.getLocation1()));
				list_location.add(AmberOSUtils.smbPath2AmosHttpURL(
						FileRelayAPIConfig.AMOS_URL_PATTERN,
						file.getLocation2()));

				if (log.isTraceEnabled()) {
					ThreadLocalLogger.getInstance().trace(
							String.format("The file [%s] is real path [%s].",
									file.getRawfilename(),
									list_location.toString()));
				}

				LocationToAmos locAmos = new LocationToAmos(getServletContext());

				InputStream in = locAmos.converFileToInputStream(list_location);

				// A file whose stream can't be opened is logged and left out, and the loop moves
				// on.
				if (in == null) {
					ThreadLocalLogger.getInstance().error(
							String.format("The file [%s] is not exists.",
									file.getRawfilename()));
				} else {
					// The finally closes each stream even when addFileToZip throws.
					try {
						zip.addFileToZip(in, path.toString() + file.getRawfilename(),
								isFileType);
					} finally {
						/* 每個檔案寫入後關閉其inputStream */
						IOUtils.closeQuitely(in);
					}
				}

			} else { //folder type

				// For a nested folder, a directory entry such as "docs/" + "img" = "docs/img/" is
				// added with no stream. Its contents are then read under that path, so recursion
				// depth follows the folder nesting.
				StringBuilder tmp_path = new StringBuilder();

				tmp_path.append(path.toString() + file.getRawfilename() + "/");

				zip.addFileToZip(null, tmp_path.toString(), isFileType);

				readFilesOfFolder(zip, account, file.getFileid(), tmp_path);
			}
		} // end for loop
	}
}
