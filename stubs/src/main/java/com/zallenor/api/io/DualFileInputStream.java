/*
 * Stand-in for the maker's dual-location file reader: reads a file from the first of its locations
 * that works. A location is an SMB path or an amos URL of a stored copy (a file under the AmberOS
 * storage root, see com.zallenor.cloud.amos.AmberOSUtils) or else a local file path.
 */
package com.zallenor.api.io;

import com.zallenor.cloud.amos.AmberOSUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class DualFileInputStream extends InputStream {

	private final RandomAccessFile file;
	private final long fileSize;

	public DualFileInputStream(String[] locations) throws IOException {
		this(locations, -1);
	}

	/**
	 * Opens the first location whose file has the given size (any size when it is negative); when
	 * none has, the first location that is there.
	 */
	public DualFileInputStream(String[] locations, long size) throws IOException {
		File found = null;
		for (String location : locations) {
			File f = toFile(location);
			if (f != null && f.isFile()) {
				if (size < 0 || f.length() == size) {
					found = f;
					break;
				}
				if (found == null) {
					found = f;
				}
			}
		}
		if (found == null) {
			throw new FileNotFoundException("none of " + Arrays.asList(locations) + " can be read");
		}
		file = new RandomAccessFile(found, "r");
		fileSize = file.length();
	}

	private static File toFile(String location) {
		if (location == null) {
			return null;
		}
		File f = AmberOSUtils.toStorageFile(location);
		return f != null ? f : new File(location);
	}

	/** The size of the file that was opened. */
	public long getFileSize() {
		return fileSize;
	}

	/** Moves to the given offset; an offset past the end of the file throws EOFException. */
	public void seek(long offset) throws IOException {
		if (offset > file.length()) {
			throw new EOFException("offset " + offset + " is past the end of the file (" + file.length() + ")");
		}
		file.seek(offset);
	}

	@Override
	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		long pos = file.getFilePointer();
		long to = Math.min(file.length(), pos + n);
		file.seek(to);
		return to - pos;
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
