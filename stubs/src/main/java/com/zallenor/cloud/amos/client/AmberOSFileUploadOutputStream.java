/*
 * Stand-in for the AmberOS storage client's upload stream: writes the same bytes to every copy of a
 * stored file (files under the storage root, see AmberOSFacade), counts them and keeps their SHA-512.
 */
package com.zallenor.cloud.amos.client;

import com.zallenor.utils.ByteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class AmberOSFileUploadOutputStream extends OutputStream {

	private final OutputStream[] outs;
	private final MessageDigest digest;
	private long receivedLength;

	AmberOSFileUploadOutputStream(List<File> files, boolean append) throws IOException {
		try {
			digest = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		outs = new OutputStream[files.size()];
		try {
			for (int i = 0; i < outs.length; i++) {
				outs[i] = new FileOutputStream(files.get(i), append);
			}
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	@Override
	public void write(int b) throws IOException {
		for (OutputStream out : outs) {
			out.write(b);
		}
		digest.update((byte) b);
		receivedLength++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (OutputStream out : outs) {
			out.write(b, off, len);
		}
		digest.update(b, off, len);
		receivedLength += len;
	}

	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (OutputStream out : outs) {
			if (out == null) {
				continue;
			}
			try {
				out.close();
			} catch (IOException e) {
				failure = e;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/** The number of bytes written to this stream. */
	public long getReceivedLength() {
		return receivedLength;
	}

	/** The hex SHA-512 of the bytes written to this stream. */
	public String getMessageDigest() {
		try {
			return ByteUtils.getHexString(((MessageDigest) digest.clone()).digest());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
