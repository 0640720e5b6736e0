/*
 * Stand-in for the maker's XML library (com.zallenor.utils.xml): StAX writers from the JDK's
 * javax.xml.stream.
 */
package com.zallenor.utils.xml;

import java.io.OutputStream;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

public class StaxUtils {

	public static XMLEventWriter createXMLEventWriter(OutputStream out, String encoding) throws XMLStreamException {
		return XMLOutputFactory.newInstance().createXMLEventWriter(out, encoding);
	}
}
