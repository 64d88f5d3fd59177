/*
 * Checks the nine-colour qualitative Brewer set: nine distinct ARGB values, each fully opaque when
 * read with its alpha bits, and the first equal to red 228, 26, 28.
 */
package com.welrania.via.utils.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ColorSchemesTest {

	@Test
	void brewerSet1HasNineDistinctOpaqueHues() {
		int[] set1 = ColorSchemes.COLORBREWER_QUAL_SET1_9;
		assertEquals(9, Arrays.stream(set1).distinct().count());
		for (int argb : set1) {
			assertEquals(255, new Color(argb, true).getAlpha());
		}
		// the first class is Brewer's red
		assertEquals(new Color(228, 26, 28), new Color(set1[0], true));
	}
}
