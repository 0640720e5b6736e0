/*
 * Stand-in for the AmberOS ("amos") storage client. No storage cluster can be had here: every call is
 * real file I/O on the file an amos URL (or an SMB path) names under the storage root, see
 * com.zallenor.cloud.amos.AmberOSUtils. A call given several URLs (the copies of one file) works on the
 * first copy that is there; uploads write every copy. Every call needs a metadata token that the
 * metadata server stand-in (MetadataAPI) handed out and that has not expired; an expired token is
 * renewed through the token's MDTokenManager.
 */
package com.zallenor.cloud.amos.client;

import com.zallenor.api.amos.EntryElemForListFiles;
import com.zallenor.api.amos.EntryListElemForListFiles;
import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.api.amos.ListFilesResponse;
import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class AmberOSFacade {

	private static final Logger log = Logger.getLogger(AmberOSFacade.class);

	private final AmberOSToken token;

	private AmberOSFacade(AmberOSToken token) {
		this.token = token;
	}

	public static AmberOSFacade getInstance(AmberOSToken token) {
		return new AmberOSFacade(token);
	}

	/** Whether the first copy that is there exists, and its size; a missing file is no error. */
	public FileInfoResponse getFileInfo(String... urls) throws RestAPIException {
		File[] files = toFiles("getFileInfo", urls);
		for (File f : files) {
			if (f.isFile()) {
				return new FileInfoResponse(true, f.length());
			}
		}
		return new FileInfoResponse(false, 0);
	}

	/** Creates (or empties) every copy and writes to all of them. */
	public AmberOSFileUploadOutputStream createFileUploadOutputStream(String... urls) throws RestAPIException {
		return openOutput("createFileUploadOutputStream", urls, false);
	}

	/** Appends to every copy (a missing copy is created). */
	public AmberOSFileUploadOutputStream createFileAppendOutputStream(String... urls) throws RestAPIException {
		return openOutput("createFileAppendOutputStream", urls, true);
	}

	/** Moves each source to the destination at the same index; a destination must not exist yet. */
	public void moveFile(String[] srcUrls, String[] dstUrls) throws RestAPIException {
		File[] src = toFiles("moveFile", srcUrls);
		File[] dst = toFiles("moveFile", dstUrls);
		for (int i = 0; i < src.length; i++) {
			if (!src[i].exists()) {
				throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "file " + srcUrls[i] + " doesn't exist");
			}
			if (!src[i].isFile()) {
				throw new RestAPIException(ReturnCode.AMBERS_NOFILE, srcUrls[i] + " is not a file");
			}
			if (dst[i].exists()) {
				throw new RestAPIException(ReturnCode.AMBERS_FLEXST, "file " + dstUrls[i] + " exists already");
			}
			makeParent(dst[i], dstUrls[i]);
			try {
				Files.move(src[i].toPath(), dst[i].toPath());
			} catch (IOException e) {
				throw new RestAPIException(ReturnCode.APIEXP_IO_ERR, "moving " + srcUrls[i] + " to " + dstUrls[i] + " failed: " + e, e);
			}
		}
	}

	/** Reads the whole of the first copy that is there. */
	public AmosFileInputStream createFileInputStream(String... urls) throws IOException, RestAPIException {
		return createFileInputStream(urls, -1, -1);
	}

	/**
	 * Reads bytes start (inclusive) to end (exclusive) of the first copy that is there; -1 for
	 * start reads from the beginning, -1 for end reads to the end.
	 */
	public AmosFileInputStream createFileInputStream(String[] urls, long start, long end) throws IOException, RestAPIException {
		File[] files = toFiles("createFileInputStream", urls);
		for (File f : files) {
			if (f.isFile()) {
				return new AmosFileInputStream(f, start < 0 ? 0 : start, end);
			}
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].exists()) {
				throw new RestAPIException(ReturnCode.AMBERS_NOFILE, urls[i] + " is not a file");
			}
		}
		throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "file " + Arrays.asList(urls) + " doesn't exist");
	}

	/** Lists the files of the first copy of a folder that is there, by name. */
	public ListFilesResponse listVersionedFileSnippet(String... urls) throws RestAPIException {
		File[] folders = toFiles("listVersionedFileSnippet", urls);
		for (File folder : folders) {
			File[] children = folder.listFiles();
			if (children == null) {
				continue;
			}
			Arrays.sort(children);
			ArrayList<EntryElemForListFiles> entries = new ArrayList<EntryElemForListFiles>();
			for (File child : children) {
				if (child.isFile()) {
					entries.add(new EntryElemForListFiles(child.getName(), AmberOSUtils.toSmbPath(child)));
				}
			}
			return new ListFilesResponse(new EntryListElemForListFiles(entries));
		}
		throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "folder " + Arrays.asList(urls) + " doesn't exist");
	}

	private AmberOSFileUploadOutputStream openOutput(String op, String[] urls, boolean append) throws RestAPIException {
		File[] files = toFiles(op, urls);
		ArrayList<File> targets = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				throw new RestAPIException(ReturnCode.AMBERS_NOFILE, urls[i] + " is not a file");
			}
			makeParent(files[i], urls[i]);
			if (!targets.contains(files[i])) {
				targets.add(files[i]);
			}
		}
		try {
			return new AmberOSFileUploadOutputStream(targets, append);
		} catch (IOException e) {
			throw new RestAPIException(ReturnCode.APIEXP_IO_ERR, "opening " + Arrays.asList(urls) + " failed: " + e, e);
		}
	}

	private static void makeParent(File file, String url) throws RestAPIException {
		File parent = file.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new RestAPIException(ReturnCode.AMBERS_DIRDCF, "can't create the folder of " + url);
		}
	}

	/** Checks the token and maps each URL to its file under the storage root. */
	private File[] toFiles(String op, String[] urls) throws RestAPIException {
		checkToken();
		log.debug((token.getLogKey() == null ? "" : token.getLogKey()) + op + " " + (urls == null ? null : Arrays.asList(urls)));
		if (urls == null || urls.length == 0) {
			throw new RestAPIException(ReturnCode.AMBERS_FLPATH, op + ": no path given");
		}
		File[] files = new File[urls.length];
		for (int i = 0; i < urls.length; i++) {
			files[i] = AmberOSUtils.toStorageFile(urls[i]);
			if (files[i] == null) {
				throw new RestAPIException(ReturnCode.AMBERS_FLPATH, op + ": " + urls[i] + " is no amos URL");
			}
		}
		return files;
	}

	private void checkToken() throws RestAPIException {
		if (token == null) {
			throw new RestAPIException(ReturnCode.WRELAY_AMBTKF, "no AmberOS token");
		}
		String mdToken = token.getMdToken();
		if (System.currentTimeMillis() >= token.getExpireTime() && token.getMdTokenManager() != null) {
			try {
				mdToken = token.getMdTokenManager().renewMDToken(mdToken, token.getExpireTime());
			} catch (Exception e) {
				throw new RestAPIException(ReturnCode.WRELAY_AMBTKF, "renewing the metadata token failed: " + e, e);
			}
		}
		if (!MetadataAPI.isMDTokenValid(mdToken)) {
			throw new RestAPIException(ReturnCode.WRELAY_AMBTKF, "metadata token " + mdToken + " is not valid");
		}
	}
}
