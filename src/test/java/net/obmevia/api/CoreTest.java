package net.obmevia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.obmevia.WebRelayTestBase;

import org.junit.Test;

public class CoreTest extends WebRelayTestBase {

	@Test
	public void monitorAnswersOkWhileTheDatabaseAnswers() throws Exception {
		Answer a = get("/monitortest/");
		assertEquals(200, a.status);
		assertEquals("ok", a.text());
	}
}
