/*
 * Checks that value-to-option classes start at each key, that values below the first key clamp to
 * it, and that NaN without an entry or an empty mapping gives null.
 */
package com.welrania.via.mapping.option;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class NumericOptionMappingTest {

	@Test
	void optionsFollowTheClassesAndNanWithoutEntryGivesNone() {
		Option<String> low = new Option<>(null, "low", "L");
		Option<String> high = new Option<>(null, "high", "H");
		NumericOptionMapping<String> m = new NumericOptionMapping<>();
		m.addMapping(10, high);
		m.addMapping(0, low);
		assertSame(low, m.getValue(-5));
		assertSame(low, m.getValue(9.99));
		assertSame(high, m.getValue(10));
		assertNull(m.getValue(Double.NaN));
		assertNull(new NumericOptionMapping<String>().getValue(1));
	}
}
