/*
 * Checks a value-to-float mapping that interpolates linearly between keys or, with interpolation
 * off, steps at each key. It also checks that a repeated key replaces its value and that copy
 * makes the target equal to the source.
 */
package com.welrania.via.mapping.floatnumber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class NumericFloatMappingTest {

	@Test
	void interpolatesBetweenKeysOrStepsAtClassBoundaries() {
		NumericFloatMapping m = new NumericFloatMapping();
		m.addMapping(0, 1f);
		m.addMapping(5000, 5f);
		m.addMapping(10000, 3f);
		// At 2500: 1 + 0.5 * (5 - 1) = 3. At 7500: 5 + 0.5 * (3 - 5) = 4.
		assertEquals(3.0, m.getValue(2500), 1e-6);
		assertEquals(4.0, m.getValue(7500), 1e-6);

		m.setInterpolating(false);
		assertEquals(1f, m.getValue(4999), 0f);
		assertEquals(5f, m.getValue(5000), 0f);
		// Beyond the last key the last value holds, and below the first key the first value holds.
		assertEquals(3f, m.getValue(1e9), 0f);
		assertEquals(1f, m.getValue(-1), 0f);
	}

	@Test
	void addingAnExistingKeyReplacesItsValue() {
		NumericFloatMapping m = new NumericFloatMapping();
		m.addMapping(1, 2f);
		m.addMapping(1, 7f);
		assertEquals(1, m.size());
		assertEquals(7f, m.getEntries().get(0).value, 0f);
	}

	@Test
	void copyMakesTheTargetAnExactCopy() {
		NumericFloatMapping src = new NumericFloatMapping();
		src.addMapping(1, 2f);
		src.addMapping(Double.NaN, 9f);
		src.setInterpolating(false);
		NumericFloatMapping dest = new NumericFloatMapping();
		dest.addMapping(100, 100f);

		// The copy drops the target's own key 100 and takes the source's NaN entry and
		// interpolation flag.
		NumericFloatMapping.copy(src, dest);

		assertEquals(2, dest.size());
		assertEquals(1.0, dest.getEntries().get(0).key);
		assertEquals(9f, dest.getValue(Double.NaN), 0f);
		assertFalse(dest.isInterpolating());
	}
}
