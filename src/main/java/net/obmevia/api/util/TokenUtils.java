/*
 * Requests a new token for a user. It builds a request element from the user id and password, then
 * sends it through HttpAppUtils.sendXMLRequest, which goes clear or encrypted as configured. A
 * reply whose status is 0 becomes a TokenInfo. The request and the reply are logged only at trace
 * level.
 */
package net.obmevia.api.util;

import com.zallenor.utils.crypto.CryptoException;

import java.io.IOException;

import net.obmevia.api.FileRelayUtilConstant;
import net.obmevia.api.util.http.HttpAppUtils;
import net.obmevia.api.util.modal.TokenInfo;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;

public class TokenUtils implements FileRelayUtilConstant {
	private static Logger log = Logger.getLogger(TokenUtils.class);

	/**
	 * Returns null when the server answers with a non-zero status. A reply with no status element
	 * throws a RuntimeException out of here.
	 */
	public static TokenInfo newToken(String userid, String password)
			throws IOException, CryptoException, JDOMException {
		Element reqxml = createRequestXML(userid, password);
		if (log.isTraceEnabled()) {
			log.trace(DirUtils.XmlToString(reqxml));
		}
		Element rspxml = HttpAppUtils.sendXMLRequest(URL_NEWTOKEN, reqxml);
		if (log.isTraceEnabled()) {
			log.trace(DirUtils.XmlToString(rspxml));
		}
		return parseResponseXML(userid, rspxml);
	}

	private static TokenInfo parseResponseXML(String userid, Element rspxml) {
		// For example, a reply with status 3 is logged at error level and yields null. With status
		// 0, any missing token, inforelay or filerelay child becomes a null field.
		if (HttpAppUtils.getResponseStatusCode(rspxml) == 0) {
			Element tokenElm = rspxml.getChild("token");
			Element inforelayElm = rspxml.getChild("inforelay");
			Element filerelayElm = rspxml.getChild("filerelay");
			String token = (tokenElm == null ? null : tokenElm.getText());
			String inforelay = (inforelayElm == null ? null : inforelayElm
					.getText());
			String filerelay = (filerelayElm == null ? null : filerelayElm
					.getText());
			return new TokenInfo(userid, token, inforelay, filerelay);
		} else {
			log.error(DirUtils.XmlToString(rspxml));
		}
		return null;
	}

	private static Element createRequestXML(String username, String password) {
		// The password is sent as given under hashpwd, with no hashing done here.
		Element reqxml = new Element("aaa");
		reqxml.addContent(new Element("userid").setText(username));
		reqxml.addContent(new Element("hashpwd").setText(password));
		reqxml.addContent(new Element("time").setText("time"));
		return reqxml;
	}
}
