/*
 * Stand-in for the maker's XML library (com.zallenor.utils.xml): writing JDOM 1.1 documents (UTF-8,
 * pretty-printed).
 */
package com.zallenor.utils.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JDomXmlUtil {

	public static void writeXML(Document doc, OutputStream out) throws IOException {
		new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(doc, out);
	}
}
