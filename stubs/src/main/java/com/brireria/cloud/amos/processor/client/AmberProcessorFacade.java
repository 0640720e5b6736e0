/*
 * Stand-in for the AmberOS processor client, as far as the upload flows use it: the virus scan and the
 * privacy scan of a stored file. No scanner can be had here, so a scan checks that the file its
 * processor URL names (a file under the AmberOS storage root, see com.zallenor.cloud.amos.AmberOSUtils)
 * is there and answers a clean result for it: nothing infected, no private data found. The media type
 * and the metadata of a stored file are Apache Tika's (detection by content, and its parsers).
 */
package com.brireria.cloud.amos.processor.client;

import com.brireria.utils.metadata.ACMetadata;
import com.brireria.utils.virusscan.ScanResult;
import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.AmberOSUtils;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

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

	/**
	 * The media type Tika detects in the content of the first copy there is (the parameter td=1, the one
	 * callers give, asks for that detection).
	 */
	public String getMIMEType(String[] procUrls, List<HttpUtil.NameValuePair> params) throws IOException, RestAPIException {
		try (InputStream in = AmberOSFacade.getInstance(token).createFileInputStream(procUrls)) {
			return new Tika().detect(in);
		}
	}

	/** The metadata Tika's parsers read from the stored file; a file they fail on gives AMBERS_METAER. */
	public ACMetadata getMetadata(String procUrl) throws RestAPIException {
		Metadata metadata = new Metadata();
		try (InputStream in = AmberOSFacade.getInstance(token).createFileInputStream(procUrl)) {
			new AutoDetectParser().parse(in, new DefaultHandler(), metadata, new ParseContext());
		} catch (IOException e) {
			throw new RestAPIException(ReturnCode.APIEXP_IO_ERR, "reading " + procUrl + " failed: " + e, e);
		} catch (TikaException | SAXException e) {
			throw new RestAPIException(ReturnCode.AMBERS_METAER, "no metadata can be read from " + procUrl + ": " + e, e);
		}
		return new ACMetadata(metadata);
	}
}
