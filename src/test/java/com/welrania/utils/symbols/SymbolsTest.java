/*
 * Checks every public field of Symbols as an outline of (x, y) points. Each needs at least three
 * points, each coordinate within -1 to 1 with a small float tolerance, and an enclosed area above
 * 0.3, computed with the shoelace formula.
 */
package com.welrania.utils.symbols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SymbolsTest {

	@Test
	void eachSymbolIsAPolygonWithAreaInTheUnitBox() throws Exception {
		for (Field f : Symbols.class.getFields()) {
			float[][] s = (float[][]) f.get(null);
			assertTrue(s.length >= 3, f.getName());
			double area = 0;
			for (int i = 0; i < s.length; i++) {
				assertEquals(2, s[i].length, f.getName());
				assertTrue(Math.abs(s[i][0]) <= 1.0001 && Math.abs(s[i][1]) <= 1.0001, f.getName());
				float[] a = s[i];
				float[] b = s[(i + 1) % s.length];
				// Shoelace term: the modulo pairs the last point with the first, and the sign of
				// the sum depends on the winding, hence the absolute value below.
				area += a[0] * b[1] - b[0] * a[1];
			}
			assertTrue(Math.abs(area) / 2 > 0.3, f.getName());
		}
	}

	@Test
	void theUpArrowPointsUp() {
		// -2 lies below every allowed y, so the first point replaces it.
		float maxY = -2;
		float tipX = 0;
		for (float[] p : Symbols.ARROW_UP) {
			if (p[1] > maxY) {
				maxY = p[1];
				tipX = p[0];
			}
		}
		// The highest point is at y = 1 and x = 0, so the tip is centred at the top.
		assertEquals(1f, maxY);
		assertEquals(0f, tipX);
	}
}
