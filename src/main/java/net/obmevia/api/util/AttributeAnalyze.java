/*
 * Converts between a bare XML fragment of sibling elements and Java values. The writers wrap the
 * elements in a temporary root, serialize them with StAX, then cut the root's tags off. The
 * readers wrap the fragment in that same root so it parses as one document, then walk the events
 * with DTDs and external entities turned off. parseAttribute picks out three known fields, while
 * parseAttribute2Map and buildMap2String handle any element names.
 */
package net.obmevia.api.util;

import com.zallenor.http.api.APIException;
import com.zallenor.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class AttributeAnalyze {
	/**
	 * Name of the temporary root element; parseAttribute2Map skips any element with this name, in
	 * any letter case.
	 */
	private static final String EXTRA_TAG = "removeTeg";
	private final static String FINFO = "finfo";
	private final static String TIMEFORSYNCCHECK = "x-timeforsynccheck";
	private final static String MACHINENAME = "x-machinename";

	public static String buildXMLString(String finfo, String x_timeforsynccheck, String x_machinename) throws APIException {
		// With all three values null there is nothing to write, so an empty fragment is returned;
		// a single null value just omits its element.
		if (null == finfo && null == x_timeforsynccheck && null == x_machinename) {
			return "";
		}

		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
		ByteArrayOutputStream byteOutputStream = null;
		XMLStreamWriter xmlWriter = null;

		try {
			byteOutputStream = new ByteArrayOutputStream();
			xmlWriter = xmlOutputFactory.createXMLStreamWriter(byteOutputStream, "utf-8");
			xmlWriter.writeStartElement(EXTRA_TAG);

			if (null != finfo) {
				xmlWriter.writeStartElement(FINFO);
				xmlWriter.writeCharacters(finfo);
				xmlWriter.writeEndElement();
			}

			if (null != x_timeforsynccheck) {
				xmlWriter.writeStartElement(TIMEFORSYNCCHECK);
				xmlWriter.writeCharacters(x_timeforsynccheck);
				xmlWriter.writeEndElement();
			}

			if (null != x_machinename) {
				xmlWriter.writeStartElement(MACHINENAME);
				xmlWriter.writeCharacters(x_machinename);
				xmlWriter.writeEndElement();
			}

			xmlWriter.writeEndElement();
			xmlWriter.flush();
			byteOutputStream.flush();
			String xmlString = byteOutputStream.toString("utf-8");
			// Strips the wrapper: the start tag is the name plus two characters, and the last
			// occurrence of the name sits two past the closing tag's start. For
			// <removeTeg><finfo>a</finfo></removeTeg> this gives <finfo>a</finfo>.
			return xmlString.substring(EXTRA_TAG.length() + 2, xmlString.lastIndexOf(EXTRA_TAG) - 2);

		} catch (Exception e) {
			throw new APIException(999, "build xml to string fail...", e);
		} finally {
			if (null != byteOutputStream) {
				IOUtils.closeQuitely(byteOutputStream);
			}

			if (null != xmlWriter) {
				try {
					xmlWriter.close();
				} catch (XMLStreamException e) {
					throw new APIException(999, "close XMLStreamWriter fail...", e);
				}
			}
		}
	}

	/**
	 * Returns -1 and two empty strings for null or empty input. Otherwise each field keeps that
	 * default until its element is found, matched in any letter case, and a later duplicate
	 * overwrites an earlier one.
	 */
	public static AttributeExtractFields parseAttribute(String attribute) throws APIException {
		if (null == attribute || attribute.isEmpty()) {
			return new AttributeExtractFields(-1, "", "");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<").append(EXTRA_TAG).append(">").append(attribute).append("</").append(EXTRA_TAG).append(">");

		long timeforsynccheck = -1;
		String machinename = "";
		String finfo = "";

		XMLInputFactory xmliFactory = XMLInputFactory.newInstance();
		xmliFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmliFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// a value's whole text comes as one event, however the reader would split it
		xmliFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		InputStream in = null;
		XMLStreamReader xmlReader = null;
		try {
			in = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			xmlReader = xmliFactory.createXMLStreamReader(in);
			while (xmlReader.hasNext()) {
				// After a matched start element the reader moves onto its text or end event, and
				// the loop's own next call then steps past that. An element with no text leaves
				// its field unchanged.
				if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
					if (TIMEFORSYNCCHECK.equalsIgnoreCase(xmlReader.getName().toString())) {
						xmlReader.next();
						// An empty or absent time keeps -1, while text that is not a long becomes
						// 0, so missing and malformed values stay distinguishable.
						if (xmlReader.getEventType() == XMLStreamReader.CHARACTERS && !xmlReader.getText().isEmpty()) {
							try {
								timeforsynccheck = Long.parseLong(xmlReader.getText());
							} catch (Exception e) {
								timeforsynccheck = 0;
							}
						}
					} else if (MACHINENAME.equalsIgnoreCase(xmlReader.getName().toString())) {
						xmlReader.next();
						if (xmlReader.getEventType() == XMLStreamReader.CHARACTERS) {
							// only the last 15 characters of the machine name are kept
							if (15 < xmlReader.getText().length()) {
								// e.g. a 20-character name keeps characters 5 to 19.
								machinename = xmlReader.getText().substring(xmlReader.getText().length() - 15);
							} else {
								machinename = xmlReader.getText();
							}
						}
					} else if (FINFO.equalsIgnoreCase(xmlReader.getName().toString())) {
						xmlReader.next();
						if (xmlReader.getEventType() == XMLStreamReader.CHARACTERS) {
							// only the last 17 characters of finfo are kept
							if (17 < xmlReader.getText().length()) {
								// e.g. a 20-character finfo keeps characters 3 to 19.
								finfo = xmlReader.getText().substring(xmlReader.getText().length() - 17);
							} else {
								finfo = xmlReader.getText();
							}
						}
					}
				}
				xmlReader.next();
			}
		} catch (Exception e) {
			throw new APIException(999, "parse attribute to Object(ExtractFields) fail...", e);
		} finally {
			if (null != in) {
				IOUtils.closeQuitely(in);
			}
			if (null != xmlReader) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					throw new APIException(999, "close XMLStreamReader fail...", e);
				}
			}
		}

		return new AttributeExtractFields(timeforsynccheck, machinename, finfo);
	}

	/**
	 * Maps each non-root element name, with its case kept, to the text right after its start tag.
	 * Elements with no text there, including empty ones, are left out, and for a repeated name the
	 * last value wins.
	 */
	public static Map<String, String> parseAttribute2Map(String attribute) throws APIException {
		if (null == attribute || attribute.isEmpty()) {
			return new HashMap<String, String>();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<").append(EXTRA_TAG).append(">").append(attribute).append("</").append(EXTRA_TAG).append(">");

		Map<String, String> table = new HashMap<String, String>();

		XMLInputFactory xmliFactory = XMLInputFactory.newInstance();
		xmliFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmliFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// a value's whole text comes as one event, however the reader would split it
		xmliFactory.setProperty(XMLInputFactory.IS_COALESCING, true);
		InputStream in = null;
		XMLStreamReader xmlReader = null;
		try {
			in = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
			xmlReader = xmliFactory.createXMLStreamReader(in);
			while (xmlReader.hasNext()) {
				String key = null;
				String value = null;
				if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
					if (!EXTRA_TAG.equalsIgnoreCase(xmlReader.getName().toString())) {
						key = xmlReader.getName().toString();
						xmlReader.next();
						if (xmlReader.getEventType() == XMLStreamReader.CHARACTERS) {
							value = xmlReader.getText();
						}
					}
				}

				if (null != key && null != value) {
					table.put(key, value);
				}
				xmlReader.next();
			}
		} catch (Exception e) {
			throw new APIException(999, "parse attribute to Object(ExtractFields) fail...", e);
		} finally {
			if (null != in) {
				IOUtils.closeQuitely(in);
			}
			if (null != xmlReader) {
				try {
					xmlReader.close();
				} catch (XMLStreamException e) {
					throw new APIException(999, "close XMLStreamReader fail...", e);
				}
			}
		}

		return table;
	}

	public static String buildMap2String(Map<String, String> map) throws APIException {
		if (null == map || map.isEmpty()) {
			return "";
		}

		XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
		ByteArrayOutputStream byteOutputStream = null;
		XMLStreamWriter xmlWriter = null;

		try {
			byteOutputStream = new ByteArrayOutputStream();
			xmlWriter = xmlOutputFactory.createXMLStreamWriter(byteOutputStream, "utf-8");
			xmlWriter.writeStartElement(EXTRA_TAG);

			// Elements follow the map's iteration order, and keys are written as element names
			// exactly as they stand.
			for (String key : map.keySet()) {
				xmlWriter.writeStartElement(key);
				xmlWriter.writeCharacters(map.get(key));
				xmlWriter.writeEndElement();
			}

			xmlWriter.writeEndElement();
			xmlWriter.flush();
			byteOutputStream.flush();
			String xmlString = byteOutputStream.toString("utf-8");
			// Uses the same wrapper stripping as buildXMLString, so parseAttribute2Map can read
			// the result back, except that entries with empty values are dropped there.
			return xmlString.substring(EXTRA_TAG.length() + 2, xmlString.lastIndexOf(EXTRA_TAG) - 2);

		} catch (Exception e) {
			throw new APIException(999, "build xml to string fail...", e);
		} finally {
			if (null != byteOutputStream) {
				IOUtils.closeQuitely(byteOutputStream);
			}

			if (null != xmlWriter) {
				try {
					xmlWriter.close();
				} catch (XMLStreamException e) {
					throw new APIException(999, "close XMLStreamWriter fail...", e);
				}
			}
		}
	}

}
