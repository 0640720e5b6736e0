/*
 * Stand-in for the maker's metadata library (com.brireria.utils.metadata): the metadata of a file as
 * Apache Tika reads it, written as the XML document <metadata><entry name="...">value</entry>...</metadata>
 * (names in order, one entry per value).
 */
package com.brireria.utils.metadata;

import java.util.Arrays;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import org.apache.tika.metadata.Metadata;

public class ACMetadata {

	private final Metadata metadata;

	public ACMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	/** Writes the whole document, its start and end included. */
	public void writeToXMLEventWriter(XMLEventWriter writer) throws XMLStreamException {
		XMLEventFactory f = XMLEventFactory.newInstance();
		writer.add(f.createStartDocument("UTF-8", "1.0"));
		writer.add(f.createStartElement("", "", "metadata"));
		String[] names = metadata.names();
		Arrays.sort(names);
		for (String name : names) {
			for (String value : metadata.getValues(name)) {
				writer.add(f.createStartElement("", "", "entry"));
				writer.add(f.createAttribute("name", name));
				writer.add(f.createCharacters(value));
				writer.add(f.createEndElement("", "", "entry"));
			}
		}
		writer.add(f.createEndElement("", "", "metadata"));
		writer.add(f.createEndDocument());
	}
}
