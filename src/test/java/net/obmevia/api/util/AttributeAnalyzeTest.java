/*
 * Round-trips a 4200-character map value, 200 copies of a 21-character phrase full of &, < and >,
 * through buildMap2String and parseAttribute2Map, and checks it comes back whole.
 */
package net.obmevia.api.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The attribute XML of a file row, written and read back. */
public class AttributeAnalyzeTest {

	@Test
	public void aMapValueWithEscapedCharactersReadsBackWhole() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		StringBuilder note = new StringBuilder();
		// long enough for the reader to hand the text over in several pieces
		for (int i = 0; i < 200; i++)
			note.append("salt & pepper <mild> ");
		map.put("note", note.toString());
		String read = AttributeAnalyze.parseAttribute2Map(AttributeAnalyze.buildMap2String(map)).get("note");
		// Comparing lengths first shows at a glance when only part of the value came back.
		assertEquals(note.length(), read.length());
		assertEquals(note.toString(), read);
	}
}
