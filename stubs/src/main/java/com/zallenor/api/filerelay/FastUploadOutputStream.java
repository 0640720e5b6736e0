/*
 * Stand-in for the remote file relay's upload of a new file (the relay a token names can't be had here): the
 * bytes go to a new pair of locations that the metadata server stand-in allocates in the AmberOS storage
 * stand-in, and close() copies them to the second location and adds the file's UserFileTable row to the folder
 * (0 = the root) of the token's account. Quota, checksum and scan rows are not kept. A failure is an
 * IOException with the message "Error Code:<code> message:<text>" and an APIException of that code as its
 * cause: 2 for an unknown token, 218 for a folder that is not the account's, 214 for a name the folder holds
 * already, 999 for a database failure.
 */
package com.zallenor.api.filerelay;

import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.NewFileRequest;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.APIException;
import com.zallenor.utils.codec.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.FindTokenInfoDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.UserFolderTableDAO;
import net.obmevia.dao.omnistore.modal.FindTokenInfo;
import net.obmevia.dao.omnistore.modal.UserFileTable;

import org.apache.commons.lang.math.NumberUtils;

public class FastUploadOutputStream extends FileOutputStream {
	private final UserFileTable file;
	private long fileId = -1;

	public FastUploadOutputStream(Token token, String folderId, String fileName) throws IOException {
		this(token, NumberUtils.toLong(folderId, -1), fileName);
	}

	public FastUploadOutputStream(Token token, long folderId, String fileName) throws IOException {
		this(newFile(token, folderId, fileName));
	}

	private FastUploadOutputStream(UserFileTable file) throws IOException {
		super(AmberOSUtils.toStorageFile(file.getLocation1()));
		this.file = file;
	}

	private static UserFileTable newFile(Token token, long folderId, String fileName) throws IOException {
		UserFileTable file = new UserFileTable();
		try {
			FindTokenInfo info = token == null ? null : FindTokenInfoDAO.getFindTokenInfo(token.getToken());
			if (info == null) {
				throw fail(2, "Invalid token");
			}
			if (folderId != 0 && UserFolderTableDAO.getFolderInfoByAccountFolderId(info.getAccount(), folderId) == null) {
				throw fail(218, "Parent folder is not existed!");
			}
			if (UserFileTableDAO.checkFileNameExisted(info.getAccount(), folderId, fileName, null)[0].longValue() == 1) {
				throw fail(214, fileName + " already exists");
			}
			List<String> locations = MetadataAPI.newFile(FileRelayAPIConfig.HOST_METADATA_SERVERS,
					new NewFileRequest(FileRelayAPIConfig.RELAY_ID, null)).getLocation();
			file.setAccount(info.getAccount());
			file.setLocation1(locations.get(0));
			file.setLocation2(locations.get(1));
		} catch (SQLException e) {
			throw fail(999, e.getMessage());
		} catch (APIException e) {
			throw fail(e.getErrorCode(), e.getMessage());
		}
		file.setParent(folderId);
		file.setRawfilename(fileName);
		file.setDisplay(Base64.encodeToBase64String(fileName));
		AmberOSUtils.toStorageFile(file.getLocation1()).getParentFile().mkdirs();
		return file;
	}

	private static IOException fail(int code, String message) {
		return new IOException("Error Code:" + code + " message:" + message, new APIException(code, message));
	}

	/** Stores the second copy and the file's row; a second call does nothing. */
	@Override
	public void close() throws IOException {
		if (fileId > 0) {
			return;
		}
		super.close();
		File first = AmberOSUtils.toStorageFile(file.getLocation1());
		File second = AmberOSUtils.toStorageFile(file.getLocation2());
		second.getParentFile().mkdirs();
		Files.copy(first.toPath(), second.toPath());
		file.setFilesize(first.length());
		try (Connection conn = ConnectionUtil.getConnection()) {
			fileId = UserFileTableDAO.insertUserFile(file, conn).longValue();
		} catch (SQLException e) {
			throw fail(999, e.getMessage());
		}
	}

	/** The new file's id once close() stored it, else -1. */
	public long getFileId() {
		return fileId;
	}
}
