/*
 * Checks a value-to-color mapping kept sorted by value. It either interpolates each ARGB channel
 * between neighbouring entries or, with interpolation off, gives the color of the class a value
 * falls in. Values outside the entries clamp to the end colors, and NaN has its own entry.
 */
package com.welrania.via.mapping.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NumericColorMappingTest {

	private static NumericColorMapping blackToWhite() {
		NumericColorMapping m = new NumericColorMapping();
		// added out of order: the entries are kept sorted by value
		m.addColor(10, 0xFFFFFFFF);
		m.addColor(0, 0x00000000);
		return m;
	}

	@Test
	void interpolatesEveryChannelAndClampsOutsideTheEntries() {
		NumericColorMapping m = blackToWhite();
		// At 5, each channel lies halfway from 0x00 to 0xFF: 127.5 gives 0x80. At 2.5 it is 63.75,
		// giving 0x40, so channel values are rounded.
		assertEquals(0x80808080, m.getColor(5));
		assertEquals(0x40404040, m.getColor(2.5));
		assertEquals(0x00000000, m.getColor(-3));
		assertEquals(0xFFFFFFFF, m.getColor(42));
		assertEquals(0, m.getMinValue());
		assertEquals(10, m.getMaxValue());
	}

	@Test
	void withoutInterpolationAValueTakesTheColorOfTheClassItStartsOrLiesIn() {
		NumericColorMapping m = blackToWhite();
		m.addColor(5, 0xFFFF0000);
		m.setInterpolating(false);
		// Without interpolation a value takes the color of the highest entry not above it. 4.999
		// falls under entry 0, 5 and 9.9 under entry 5, and -1 clamps to the first entry.
		assertEquals(0x00000000, m.getColor(4.999));
		assertEquals(0xFFFF0000, m.getColor(5));
		assertEquals(0xFFFF0000, m.getColor(9.9));
		assertEquals(0xFFFFFFFF, m.getColor(10));
		assertEquals(0x00000000, m.getColor(-1));
	}

	@Test
	void nanHasItsOwnEntryAndFallsBackToGreyWithoutOne() {
		NumericColorMapping m = blackToWhite();
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor(Double.NaN));
		m.addColor(Double.NaN, 0xFF00FF00);
		assertEquals(0xFF00FF00, m.getColor(Double.NaN));
		assertEquals(3, m.size());
		// The NaN entry sorts after every number and does not count toward the maximum value.
		assertEquals(Double.NaN, m.getEntries().get(2).value);
		assertEquals(10, m.getMaxValue());
		assertEquals(NumericColorMapping.DEFAULT_COLOR, new NumericColorMapping().getColor(1));
	}
}
