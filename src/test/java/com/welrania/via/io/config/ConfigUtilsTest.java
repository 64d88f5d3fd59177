package com.welrania.via.io.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

class ConfigUtilsTest {

	/**
	 * Closing the BufferedWriter at the end of the try block flushes it, so the text read
	 * afterwards holds the whole configuration.
	 */
	private static Configuration writeAndRead(Configuration config) throws Exception {
		StringWriter text = new StringWriter();
		try (BufferedWriter out = new BufferedWriter(text)) {
			new ConfigurationWriter(out).write(config);
		}
		Configuration read = new Configuration();
		new ConfigurationReader(read).parse(new ByteArrayInputStream(
				text.toString().getBytes(StandardCharsets.UTF_8)));
		return read;
	}

	@Test
	void colorMappingsSurviveAProjectFileAndReplaceOnlyTheirAttributes() throws Exception {
		DiscreteColorMapping modes = new DiscreteColorMapping();
		modes.addMapping("car", 0xFFFF0000);
		modes.addMapping("<none>", 0xFF00FF00);
		// "*" catches values with no entry of their own, so "bus" is expected to get its blue.
		modes.addMapping("*", 0xFF0000FF);
		NumericColorMapping speed = new NumericColorMapping();
		// With interpolation off, 9.9 takes the colour of entry 0 (black) rather than a blend
		// towards the white at 10.
		speed.setInterpolating(false);
		speed.addColor(0, 0xFF000000);
		speed.addColor(10, 0xFFFFFFFF);
		// NaN gets its own green entry, which getColor(NaN) must find after the round trip.
		speed.addColor(Double.NaN, 0xFF00FF00);
		Map<String, ColorMapping> mappings = new HashMap<>();
		mappings.put("mode", modes);
		mappings.put("speed", speed);
		Configuration config = new Configuration();
		ConfigUtils.storeColorMappings(config.addGroup("colorMappings"), mappings);

		Map<String, ColorMapping> loaded = new HashMap<>();
		// "other" is not in the stored group; after loading, the map must still hold the same
		// instance, so loading replaces only the attributes it stores.
		NumericColorMapping other = new NumericColorMapping();
		loaded.put("other", other);
		ConfigUtils.loadColorMappings(writeAndRead(config).get("colorMappings"), loaded);

		assertSame(other, loaded.get("other"));
		DiscreteColorMapping m = (DiscreteColorMapping) loaded.get("mode");
		assertEquals(List.of("car", "<none>", "*"), m.getMappings().stream().map(e -> e.value).toList());
		assertEquals(0xFFFF0000, m.getColor("car"));
		assertEquals(0xFF0000FF, m.getColor("bus"));
		NumericColorMapping s = (NumericColorMapping) loaded.get("speed");
		assertFalse(s.isInterpolating());
		assertEquals(0xFF000000, s.getColor(9.9));
		assertEquals(0xFF00FF00, s.getColor(Double.NaN));
	}

	@Test
	void loadingAMappingReplacesItsEntriesAndANullGroupKeepsThem() {
		NumericFloatMapping widths = new NumericFloatMapping();
		widths.addMapping(100, 2f);
		Group group = new Group("width");
		ConfigUtils.storeDoubleToFloatMapping(group, widths);

		NumericFloatMapping target = new NumericFloatMapping();
		target.addMapping(0, 7f);
		// A null group leaves the target unchanged, with its single entry mapping 0 to 7.
		ConfigUtils.loadDoubleToFloatMapping(null, target);
		assertEquals(1, target.size());
		// The stored group replaces the target's entries: one entry remains, and 0 now maps to 2,
		// the value stored for 100, instead of 7.
		ConfigUtils.loadDoubleToFloatMapping(group, target);
		assertEquals(1, target.size());
		assertEquals(2f, target.getValue(0));
	}
}
