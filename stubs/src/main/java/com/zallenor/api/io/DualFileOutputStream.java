/*
 * Stand-in for the maker's dual-location file writer (the older companion path): takes a pair of
 * storage locations from the metadata server (MetadataAPI), writes the same bytes to both copies in the
 * given temporary folder under the AmberOS storage root (see com.zallenor.cloud.amos.AmberOSUtils) and
 * names each copy by its local file path. No virus scanner can be had here: a copy is never infected.
 */
package com.zallenor.api.io;

import com.zallenor.api.metadata.MetadataAPI;
import com.zallenor.api.metadata.NewPathResponse;
import com.zallenor.api.metadata.Path;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.APIException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.output.TeeOutputStream;

public class DualFileOutputStream extends TeeOutputStream {

	private final File[] files;
	private boolean successful;

	public DualFileOutputStream(String relayId, List<String> mdServers, String tmpFolder, String uuid) throws IOException {
		this(newFiles(relayId, mdServers, tmpFolder));
	}

	private DualFileOutputStream(File[] files) throws IOException {
		super(new FileOutputStream(files[0]), new FileOutputStream(files[1]));
		this.files = files;
	}

	private static File[] newFiles(String relayId, List<String> mdServers, String tmpFolder) throws IOException {
		NewPathResponse rsp;
		try {
			rsp = MetadataAPI.newPath(mdServers, relayId, null);
		} catch (APIException e) {
			throw new IOException("no storage locations: " + e.getMessage(), e);
		}
		File[] files = new File[2];
		for (int i = 0; i < files.length; i++) {
			Path p = rsp.getPath().get(i);
			files[i] = AmberOSUtils.toStorageFile("\\\\" + p.getHost() + p.getDrive() + "\\" + tmpFolder + rsp.getFolder() + "\\" + rsp.getFile());
			files[i].getParentFile().mkdirs();
		}
		return files;
	}

	/** Nothing to turn on: there is no scanner. */
	public void setScanVirus(boolean scanVirus) {
	}

	/** Closes both copies; status tells whether the writing succeeded. */
	public void close(boolean status) throws IOException {
		close();
		successful = status;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean isInfected() {
		return false;
	}

	public long getFileSize() {
		return files[0].length();
	}

	public String getLocation1() {
		return files[0].getAbsolutePath();
	}

	public String getLocation2() {
		return files[1].getAbsolutePath();
	}
}
