/*
 * Input stream over a file that may sit at several storage locations. The constructor maps each
 * location to an HTTP address, probes them in order and moves the first one that exists to the
 * front of both arrays. The AmosFileInputStream is opened only on the first read, using the
 * current start and end. resetRange must therefore come before any read, and close discards the
 * stream so a later read opens it again from the start of the range.
 */
package net.obmevia.api.filerelay.v1_1.directio;

import com.zallenor.api.amos.FileInfoResponse;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.cloud.amos.client.AmosFileInputStream;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.utils.log.ThreadLocalLogger;

import java.io.IOException;
import java.net.MalformedURLException;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.api.filerelay.utils.AmosUtils;

public class LFRemoteInputStream extends LocationFacadeInputStream {

	private static final long IGNORE_OFFSET = -1l;
	
	private AmberOSToken       amosToken;
	private String[]           locationArr;
	private AmosFileInputStream in;
	private long                      start;
	private long                      end;
	private String[]           urlArr;

	public LFRemoteInputStream(
		final AmberOSToken amosToken, 
		final String[] locationArr) throws IOException {
		this(amosToken, locationArr, IGNORE_OFFSET, IGNORE_OFFSET);
	}
	
	public LFRemoteInputStream(
		final AmberOSToken amosToken, 
		final String[] locationArr,
		final long start,
		final long end) throws IOException {
		// The caller's array is kept rather than copied, so the reordering below also changes it.
		this.locationArr = locationArr;
		this.amosToken = amosToken;
		this.start = start;
		this.end = end;
		this.urlArr = new String[this.locationArr.length];
		for (int i = 0; i < urlArr.length; i++) {
			this.urlArr[i] = 
				AmberOSUtils.smbPath2AmosHttpURL(FileRelayAPIConfig.AMOS_URL_PATTERN, this.locationArr[i]);
		}
		checkFileAccesibility(amosToken);
	}
	
	private void checkFileAccesibility(AmberOSToken amosToken) throws IOException {
		// Counts the locations skipped before the first existing one. With three locations where
		// only the second exists, it ends at 1 and the first two swap; if none exist, it reaches
		// the array length and nothing moves.
		int accessibleLocIdx = 0;
		for (int i = 0; i < urlArr.length; i++) {
			try {
				FileInfoResponse info = AmberOSFacade.getInstance(amosToken).getFileInfo(new String[]{urlArr[i]});
				if (info.getExists()) {
					break;
				}
				accessibleLocIdx++;
			} catch (RestAPIException e) {
				accessibleLocIdx++;
				// An IOException is raised only when the last location fails with a
				// RestAPIException; a last location that merely does not exist raises nothing.
				if (i == urlArr.length - 1) {
					ThreadLocalLogger.getInstance().error(e);
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		// move the first accessible location to the front
		if (accessibleLocIdx > 0 && accessibleLocIdx < urlArr.length) {
			// Both arrays swap the same index, so each URL stays paired with its location. The
			// swap exchanges with index 0 only, so a, b, c with c found becomes c, b, a.
			swap(accessibleLocIdx, urlArr);
			swap(accessibleLocIdx, locationArr);
		}
	}
	
	private void swap(int accessibleLocIdx, String[] arr) {
		String tmp = arr[accessibleLocIdx];
		arr[accessibleLocIdx] = arr[0];
		arr[0] = tmp;
	}

	public void resetRange(long start,
			               long end) {
		if(null != in) 
			throw new IllegalStateException(
				"this method must be called before AmosFileInputStream created!");
		this.start = start;
		this.end   = end;
	}
	
	@Override
	public long getFileSize() {
		try {
			// The size is looked up from the location paths, not the URLs, and a failed lookup
			// returns 0.
			return AmosUtils.getFileSize(amosToken, locationArr);
		} catch (RestAPIException e) {
			return 0;
		}
	}
	
	public AmberOSToken getAmosToken() {
		return amosToken;
	}
	
	private void initInputStream() throws MalformedURLException, IOException {
		try {
			this.in =
				AmberOSFacade.getInstance(amosToken).
					createFileInputStream(
						this.urlArr, 
						start, 
						end);
		} catch (RestAPIException e) {
			throw new IOException(e.getMessage());
		}
	}

	public long skip(long n) throws IOException {
		return n;
	}

	public int read() throws IOException {
		// Opening the stream on first read is what lets resetRange still change the range before
		// then.
		if(null==in)
			this.initInputStream();
		return in.read();
	}

	/**
	 * @return 最準確的url
	 */
	public String[] getUrlArr() {
		return this.urlArr;
	}
	
	public int read(byte[] b) throws IOException {
		if(null==in)
			this.initInputStream();
		return in.read(b);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if(null==in)
			this.initInputStream();
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		if(null == in) 
			return;
		in.close();
		// Clearing the field allows resetRange again and makes the next read reopen the stream.
		this.in = null;
	}

	public boolean markSupported() {
		return false;
	}

}
