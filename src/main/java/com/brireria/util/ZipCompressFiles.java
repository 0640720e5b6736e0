/*
 * Writes a ZIP archive to a caller-supplied stream one entry at a time, with UTF-8 entry names and
 * the default deflate level. Callers add entries with addFileToZip, may read the compressed byte
 * count and the count of file entries at any point, and call close to finish the archive.
 */
package com.brireria.util;

import com.zallenor.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

public class ZipCompressFiles {
	private static final Logger log = Logger.getLogger(ZipCompressFiles.class);
	private static final String ENCODING = "UTF-8";

	private int fileNumber;
	private ZipArchiveOutputStream zOut;

	public ZipCompressFiles(OutputStream os) {
		this.zOut = new ZipArchiveOutputStream(os);
		zOut.setEncoding(ENCODING);
		zOut.setLevel(Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * With isFile false the entry is written with no data and in is not read; the finally block
	 * closes the entry even when copying throws, so no entry is left open.
	 */
	public void addFileToZip(InputStream in, String filename, boolean isFile) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(filename);
		zOut.putArchiveEntry(zipEntry);

		try {
			if (isFile) {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Zip adds a file [%s]", filename));
				}
				IOUtils.copyIO(in, zOut);
				this.fileNumber++;
			} else {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Zip adds a folder [%s]", filename));
				}
			}
		} finally {
			zOut.closeArchiveEntry();
		}
	}

	/**
	 * Counts compressed bytes written to the output so far, not the size of the inputs.
	 */
	public long getFileSize() {
		return this.zOut.getBytesWritten();
	}

	public int getFileNumber() {
		return this.fileNumber;
	}

	/**
	 * IOExceptions from flush or close are logged and not rethrown.
	 */
	public void close() {
		try {
			zOut.flush();
			zOut.close();
		} catch (IOException e) {
			log.error(e);
		}
	}

}
