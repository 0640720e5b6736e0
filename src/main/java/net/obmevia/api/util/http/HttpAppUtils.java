/*
 * Sends XML requests and returns the parsed root element of the reply, either as plain XML or
 * encrypted. The encrypted path serializes the element, AES-encrypts it with the shared static
 * cipher and Base64-encodes it, then reverses the steps on the reply body. sendXMLRequest picks
 * the path from a flag read once at class load.
 */
package net.obmevia.api.util.http;

import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.obmevia.api.FileRelayUtilConstant;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class HttpAppUtils {
	private static AESCipher cipher;
	private static boolean encrypt = FileRelayUtilConstant.ENCRYPT_API;
	
	static{
		try {
			// If cipher creation throws, the stack trace is printed and cipher stays null.
			cipher = AESCipher.getInstance("YOUR_16B_AES_KEY".getBytes());
		} catch (CryptoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the text of the status child as an int. A missing child throws RuntimeException, and
	 * non-numeric text throws NumberFormatException.
	 */
	public static int getResponseStatusCode(Element rspxml) {
		String status = null;
		Element el = rspxml.getChild("status");
		if (el != null)
			status = el.getText();
		if (status != null)
			return Integer.parseInt(status);
		else
			throw new RuntimeException("status element not found.");
	}

	public static Element sendClearXMLRequest(String url, Element reqxml)
			throws IOException, JDOMException {
		HttpAppClient client = HttpAppClient.getInstance();
		HttpAppRequest req = new XMLRequest(url, reqxml);
		HttpAppResponse rsp = client.sendRequest(req);
		// The reply stream is parsed directly, without buffering.
		return JDomXmlUtil.readXML(rsp.getResponseStream()).getRootElement();
	}

	public static Element sendEncryptedXMLRequest(String url, Element reqxml)
			throws IOException, CryptoException, JDOMException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JDomXmlUtil.writeXML(new Document(reqxml), out);
		byte[] secret = cipher.encrypt(out.toByteArray());
		
		HttpAppClient client = HttpAppClient.getInstance();
		HttpAppRequest req = new ByteArrayRequest(url, Base64
				.encodeToByte(secret));
		HttpAppResponse rsp = client.sendRequest(req);
		out = new ByteArrayOutputStream();
		// The whole reply body is buffered first, because it must be Base64-decoded and decrypted
		// before parsing.
		IOUtils.copy(rsp.getResponseStream(), out);
		byte[] clear =cipher.decrypt(Base64.decodeFast(out.toByteArray()));
		
		return JDomXmlUtil.readXML(new ByteArrayInputStream(
				clear)).getRootElement();
	}

	public static Element sendXMLRequest(String url, Element reqxml)
			throws IOException, CryptoException, JDOMException {
		if (encrypt) {
			return sendEncryptedXMLRequest(url, reqxml);
		} else {
			return sendClearXMLRequest(url, reqxml);
		}
	}
}
