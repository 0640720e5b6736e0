/*
 * Carries an XML element as a request body, serializing it to a UTF-8 string entity each time the
 * entity is asked for.
 */
package net.obmevia.api.util.http;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Element;

public class XMLRequest extends HttpAppRequest {
	private Element xml;

	public XMLRequest(String url, Element xml) {
		super(url);
		this.xml = xml;
	}

	public RequestEntity getRequestEntity() {
		try {
			// The Content-Type header is set separately by HttpAppClient.sendRequest.
			return new StringRequestEntity(JDomXmlUtil.getXMLOutputter()
					.outputString(xml), "", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
