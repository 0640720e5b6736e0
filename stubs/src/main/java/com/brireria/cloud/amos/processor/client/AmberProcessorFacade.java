/*
 * Stand-in for the AmberOS processor client, as far as the upload flows use it: the virus scan and the
 * privacy scan of a stored file. No scanner can be had here, so a scan checks that the file its
 * processor URL names (a file under the AmberOS storage root, see com.zallenor.cloud.amos.AmberOSUtils)
 * is there and answers a clean result for it: nothing infected, no private data found.
 */
package com.brireria.cloud.amos.processor.client;

import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.io.File;
import java.util.Properties;

public class AmberProcessorFacade {

	private final AmberOSToken token;

	private AmberProcessorFacade(AmberOSToken token) {
		this.token = token;
	}

	public static AmberProcessorFacade getInstance(AmberOSToken token) {
		return new AmberProcessorFacade(token);
	}

	public ScanResult scanVirus(String url) throws RestAPIException {
		return new ScanResult(scannedFile(url));
	}

	public ScanResult scanPrivacy(String url) throws RestAPIException {
		Properties p = scannedFile(url);
		p.setProperty("percent", "0");
		p.setProperty("content", "");
		return new ScanResult(p);
	}

	/** The properties of a clean scan of the file: the file, its size and clean=true. */
	private Properties scannedFile(String url) throws RestAPIException {
		if (token == null || token.getMdToken() == null) {
			throw new RestAPIException(ReturnCode.WRELAY_AMBTKF, "no AmberOS token");
		}
		File file = AmberOSUtils.toStorageFile(url);
		if (file == null) {
			throw new RestAPIException(ReturnCode.AMBERS_FLPATH, url + " is no amos URL");
		}
		if (!file.isFile()) {
			throw new RestAPIException(ReturnCode.AMBERS_FLNOTF, "file " + url + " doesn't exist");
		}
		Properties p = new Properties();
		p.setProperty("file", url);
		p.setProperty("size", String.valueOf(file.length()));
		p.setProperty("clean", "true");
		return p;
	}
}
