/*
 * Stand-in for the maker's test helpers (com.zallenor.utils.test): an output stream that takes bytes
 * and keeps none (the callers only need a sink to read a stream through).
 */
package com.zallenor.utils.test;

import java.io.OutputStream;

public class ByteCountOutputStream extends OutputStream {

	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
