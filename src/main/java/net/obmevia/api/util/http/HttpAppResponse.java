/*
 * Holds an HTTP response body stream and its charset, and can read the stream once into a byte
 * array that later calls reuse. Callers should use either the raw stream or the byte and string
 * getters, since reading the bytes consumes and closes the stream.
 */
package net.obmevia.api.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class HttpAppResponse {
	private byte[] data = null;

	private InputStream resultStream;
	private String responseCharset;

	HttpAppResponse(InputStream resultStream, String responseCharset) {
		this.resultStream = resultStream;
		// A null or empty charset falls back to UTF-8.
		if (responseCharset == null || responseCharset.length() == 0)
			this.responseCharset = "UTF-8";
		else
			this.responseCharset = responseCharset;

	}

	HttpAppResponse(InputStream resultStream) {
		this(resultStream, "UTF-8");
	}

	public byte[] getResponseBytes() throws IOException {
		// The first call copies everything and closes the stream even if the copy fails; later
		// calls return the same array.
		if (data == null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				IOUtils.copy(resultStream, baos);
			} catch (IOException e) {
				throw e;
			} finally {
				resultStream.close();
			}
			data = baos.toByteArray();
		}
		return data;
	}

	public InputStream getResponseStream() {
		return resultStream;
	}

	public String getResponseCharset() {
		return responseCharset;
	}

	public String getResponseString() throws IOException {
		return new String(getResponseBytes(), responseCharset);
	}
	
	public void finalize(){
		try{resultStream.close();}catch(Exception e){}
	}
}
