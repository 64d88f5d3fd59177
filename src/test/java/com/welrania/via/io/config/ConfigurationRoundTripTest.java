/*
 * Checks that a Configuration written by ConfigurationWriter and parsed back by
 * ConfigurationReader equals the original. It also checks that the order of groups and elements,
 * special characters, leading blanks, empty groups and int and boolean params all come back
 * unchanged.
 */
package com.welrania.via.io.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationRoundTripTest {

	/**
	 * Writes the configuration to in-memory text, then parses that text into a fresh
	 * Configuration, so the result shares nothing with the input.
	 */
	private static Configuration writeAndRead(Configuration config) throws Exception {
		StringWriter text = new StringWriter();
		// Closing the buffered writer at the end of the try block flushes it. Without that, text
		// still in the buffer would be missing when the StringWriter is read.
		try (BufferedWriter out = new BufferedWriter(text)) {
			new ConfigurationWriter(out).write(config);
		}
		Configuration read = new Configuration();
		new ConfigurationReader(read).parse(new ByteArrayInputStream(
				text.toString().getBytes(StandardCharsets.UTF_8)));
		return read;
	}

	/**
	 * Collects the element names in the order getAllElements gives them, so the list assertions
	 * check order as well as membership.
	 */
	private static List<String> names(Group group) {
		List<String> names = new ArrayList<>();
		for (Element e : group.getAllElements()) {
			names.add(e.name);
		}
		return names;
	}

	@Test
	void writtenConfigurationReadsBackWithSameGroupsElementsAndParams() throws Exception {
		Configuration config = new Configuration();
		Group settings = config.addGroup("settings");
		settings.addParam("customMinTime", "3600.0");
		settings.addParam("count", 7);
		settings.addParam("visible", true);
		Group layer = config.addGroup("1");
		Group style = layer.addGroup("style");
		// Ampersand, angle brackets and double quotes must come back unchanged through writing and
		// parsing.
		style.addParam("name", "a & b <c> \"quoted\"");
		style.addParam("padded", "  two blanks");
		// An empty group must still be read back, with size 0, as checked below.
		style.addGroup("empty");
		Group values = style.addGroup("values");
		values.addParam("0.5", "-16777216");
		values.addParam("10.0", "-1");

		Configuration read = writeAndRead(config);

		// Equality of the whole configuration; the lines after it also pin the order and the typed
		// reads.
		assertEquals(config, read);
		assertEquals(List.of("settings", "1"), names(read));
		Group readStyle = ((Group) read.get("1")).get("style");
		assertEquals(List.of("name", "padded", "empty", "values"), names(readStyle));
		assertEquals(List.of("0.5", "10.0"), names(readStyle.get("values")));
		assertEquals("a & b <c> \"quoted\"", readStyle.getParamValue("name"));
		assertEquals("  two blanks", readStyle.getParamValue("padded"));
		assertEquals(0, ((Group) readStyle.get("empty")).size());
		Group readSettings = read.get("settings");
		assertEquals(7, readSettings.getIntParamValue("count"));
		assertEquals(true, readSettings.getBooleanParamValue("visible"));
	}
}
