/*
 * Fills one ErrorMessage with a plain message that holds markup characters and with an exception's
 * stack trace. It then parses the XML and JSON forms with standard parsers, so any gap in the
 * escaping makes the parse fail or the text differ.
 */
package net.obmevia.api.controller;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The collected errors as XML and as JSON. */
public class ErrorMessageTest {

	@Test
	public void errorsWithMarkupAndStackTracesGiveWellFormedXmlAndJson() throws Exception {
		ErrorMessage em = new ErrorMessage();
		em.add("1", "size < 0 & \"name\" empty");
		String trace = null;
		try {
			// A negative capacity makes ArrayList throw IllegalArgumentException, which gives a
			// real trace to add.
			new ArrayList<String>(-1);
		} catch (IllegalArgumentException e) {
			// its first frame is java.util.ArrayList.<init>
			trace = em.add("2", e);
		}

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<Errors>" + em.convertXML("Error") + "</Errors>")));
		assertEquals("size < 0 & \"name\" empty", xml.getElementsByTagName("Message").item(0).getTextContent());
		assertEquals(trace, xml.getElementsByTagName("Message").item(1).getTextContent());

		JsonNode json = new ObjectMapper().readTree(em.convertJSON("Errors"));
		assertEquals("1", json.get("Errors").get(0).get("Code").asText());
		assertEquals("size < 0 & \"name\" empty", json.get("Errors").get(0).get("Message").asText());
		assertEquals(trace, json.get("Errors").get(1).get("Message").asText());
	}
}
