/*
 * Decides whether an interrupted binary upload may resume by asking the AmberOS facade about each
 * storage path of the transaction. check runs checkLocation first and runs checkOrgLocation only
 * if that passes. Every answering copy must exist with the same size, which becomes the resume
 * offset, and no original location may still hold a file. Callers read getOffset and getMsg after
 * check: offset stays -1 unless the size check passes, and msg gains text only when it fails.
 */
package net.obmevia.api.filerelay.binaryio;

import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.api.APIException;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.util.ArrayList;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.modal.UploadTransaction;

public class BeforeResumeBinaryUploadPathCheck {
	private UploadTransaction upload;
	private AmberOSFacade facade;
	private StringBuilder msg = new StringBuilder();
	private long offset = -1;
	private final static String SPACE = " ";

	public BeforeResumeBinaryUploadPathCheck(UploadTransaction upload, AmberOSFacade facade) throws APIException {
		this.upload = upload;
		this.facade = facade;
		if (upload == null || facade == null) {
			throw new APIException(999, "UploadTransaction or AmberOSFacade is null!");
		}
	}

	public boolean check() throws RestAPIException {
		boolean check = checkLocation();
		if (check) {
			check = checkOrgLocation();
		}
		return check;
	}

	public String getMsg() {
		return msg.toString();
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Returns one entry per location that answered: the file size, or -1 when the file is absent.
	 * With SUPPORTONEAMOSUPLOAD on, a location failing with an IO error is dropped rather than
	 * failing the check, so locations A=4096, B unreachable and C=4096 give [4096, 4096]. Every
	 * other error is rethrown.
	 */
	private ArrayList<Long> loadOffset(ArrayList<String> locations) throws RestAPIException {
		FileInfoResponse info;
		long _offset = -1;
		ArrayList<Long> offsets = new ArrayList<Long>();

		if (locations != null && locations.size() > 0) {
			for (String location : locations) {
				_offset = -1;

				try {
					info = facade.getFileInfo(new String[] { AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, location) });
					if (info.getExists()) {
						_offset = info.getSize();
					}
					offsets.add(_offset);
				} catch (RestAPIException e) {
					if (FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD) {
						if (e.getReturnCode() == ReturnCode.APIEXP_IO_ERR) {
							// unreachable location: skip it
						} else {
							throw e;
						}
					} else {
						throw e;
					}
				}
			}
		}

		return offsets;
	}

	private void appendMessage(String message) {
		msg.append(SPACE).append(message);
	}

	private boolean checkLocation() throws RestAPIException {
		ArrayList<Long> offsets = loadOffset(upload.getLocation());

		if (offsets == null || offsets.isEmpty()) {
			appendMessage("checkLocation loadOffset error !");
			return false;
		}

		// Every entry must equal the first. _offset is a primitive, so each Long is unboxed and
		// compared by value. [4096, -1] fails here, while [-1, -1] passes this loop and fails at
		// the existence test below.
		long _offset = offsets.get(0);
		for (int i = 1; i < offsets.size(); ++i) {
			if (offsets.get(i) != _offset) {
				appendMessage("checkLocation size not match " + upload.getLocation().toString());
				appendMessage("offset " + offsets.toString());
				return false;
			}
		}

		if (_offset < 0) {
			appendMessage("checkLocation file is not existed " + upload.getLocation().toString());
			appendMessage("offset " + offsets.toString());
			return false;

		}
		offset = _offset;

		return true;
	}

	private boolean checkOrgLocation() throws RestAPIException {
		// Fails without adding a message as soon as any original path still exists; a null list
		// passes.
		if (upload.getOrgLocation() != null) {
			for (String loc : upload.getOrgLocation()) {
				try {
					if (facade.getFileInfo(new String[] { AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, loc) }).getExists()) {
						return false;
					}
				} catch (RestAPIException e) {
					if (FileRelayAPIConfig.SUPPORTONEAMOSUPLOAD && e.getReturnCode() == ReturnCode.APIEXP_IO_ERR) {
						// unreachable location: skip it
					} else {
						throw e;
					}
				}
			}
		}

		return true;
	}

}
