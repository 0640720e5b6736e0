/*
 * Stand-in for the AmberOS processor's full-text service: the text of a stored file (the first copy
 * there is of the processor URLs, see com.zallenor.cloud.amos.client.AmberOSFacade), made with Apache
 * Tika and handed back in UTF-8. The parameter "kind" chooses the form: 1 XHTML, 2 HTML, any other
 * plain text (the body's words without their tags). A file Tika can't parse fails with AMBERS_FMTERR.
 */
package com.brireria.cloud.amos.processor.client;

import com.zallenor.cloud.amos.AmberOSToken;
import com.zallenor.cloud.amos.client.AmberOSFacade;
import com.zallenor.http.HttpUtil;
import com.zallenor.http.api.RestAPIException;
import com.zallenor.http.api.ReturnCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.apache.tika.sax.ToTextContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class AmosFullTextCompanionInputStream extends ByteArrayInputStream {

	public AmosFullTextCompanionInputStream(AmberOSToken token, String service, String[] procUrls, List<HttpUtil.NameValuePair> params)
			throws IOException, RestAPIException {
		super(fullText(token, procUrls, params));
	}

	private static byte[] fullText(AmberOSToken token, String[] procUrls, List<HttpUtil.NameValuePair> params) throws IOException, RestAPIException {
		int kind = 0;
		for (HttpUtil.NameValuePair p : params) {
			if ("kind".equals(p.getName())) {
				kind = NumberUtils.toInt(p.getValue(), 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ContentHandler handler;
		if (kind == 1) {
			handler = new ToXMLContentHandler(out, "UTF-8");
		} else if (kind == 2) {
			handler = new ToHTMLContentHandler(out, "UTF-8");
		} else {
			handler = new BodyContentHandler(new ToTextContentHandler(out, "UTF-8"));
		}
		try (InputStream in = AmberOSFacade.getInstance(token).createFileInputStream(procUrls)) {
			new AutoDetectParser().parse(in, handler, new Metadata(), new ParseContext());
		} catch (TikaException | SAXException e) {
			throw new RestAPIException(ReturnCode.AMBERS_FMTERR, "no text can be made of " + procUrls[0] + ": " + e, e);
		}
		return out.toByteArray();
	}
}
