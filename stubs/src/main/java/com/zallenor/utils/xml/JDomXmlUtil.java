/*
 * Stand-in for the maker's XML library (com.zallenor.utils.xml): reading and writing JDOM 1.1 documents
 * (UTF-8, pretty-printed output).
 */
package com.zallenor.utils.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDomXmlUtil {

	public static Document readXML(InputStream in) throws JDOMException, IOException {
		return new SAXBuilder().build(in);
	}

	public static void writeXML(Document doc, OutputStream out) throws IOException {
		getXMLOutputter().output(doc, out);
	}

	public static XMLOutputter getXMLOutputter() {
		return new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
	}
}
