/*
 * Stand-in for the remote file relay's download of one version of a file (the relay a token names can't be
 * had here): reads it from the AmberOS storage stand-in. Version 0 or the file's current version is the file at
 * its own locations; an older version is read from the locations of its FileDiffTrunk row when it was kept
 * whole. A version kept as diff trunks is not assembled here (code 254, as for a version that is not there).
 * An unknown token gets code 2, an unknown or unreadable file 219, a database failure 999. The computer
 * sequence is not looked at.
 */
package com.zallenor.api.filerelay;

import com.zallenor.api.io.DualFileInputStream;
import com.zallenor.api.servicegateway.Token;
import com.zallenor.http.api.APIException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import net.obmevia.dao.omnistore.FileDiffTrunkDAO;
import net.obmevia.dao.omnistore.FindTokenInfoDAO;
import net.obmevia.dao.omnistore.UserFileTableDAO;
import net.obmevia.dao.omnistore.modal.FileDiffTrunk;
import net.obmevia.dao.omnistore.modal.UserFileTable;

public class VersionDownloadInputStream extends FilterInputStream {

	public VersionDownloadInputStream(Token token, long fileId, int version, String computerSeq) throws APIException {
		super(open(token, fileId, version));
	}

	private static InputStream open(Token token, long fileId, int version) throws APIException {
		try {
			if (token == null || FindTokenInfoDAO.getFindTokenInfo(token.getToken()) == null) {
				throw new APIException(2, "Invalid token");
			}
			UserFileTable file = UserFileTableDAO.GetUserFileByFileId(fileId);
			if (file == null) {
				throw new APIException(219, "File " + fileId + " not found");
			}
			String[] locations = { file.getLocation1(), file.getLocation2() };
			if (version != 0 && version != file.getVersion()) {
				FileDiffTrunk trunk = FileDiffTrunkDAO.getFileDiffTrunkByVersion(fileId, version);
				if (trunk == null || trunk.getFolderPath1().endsWith("\\")) {
					throw new APIException(254, "Version " + version + " of file " + fileId + " is not kept whole");
				}
				locations = new String[] { trunk.getFolderPath1(), trunk.getFolderPath2() };
			}
			return new DualFileInputStream(locations);
		} catch (SQLException e) {
			throw new APIException(999, e);
		} catch (IOException e) {
			throw new APIException(219, e);
		}
	}
}
