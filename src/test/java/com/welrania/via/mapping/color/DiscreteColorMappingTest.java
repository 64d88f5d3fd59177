/*
 * Checks that text-to-color rules are tried in the order they were added, and the first match
 * wins. A * in a rule matches any run of characters, other characters match only themselves, and a
 * rule must match the whole text. Unmatched text and null get the default color.
 */
package com.welrania.via.mapping.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DiscreteColorMappingTest {

	@Test
	void theFirstMatchingRuleInOrderGivesTheColor() {
		DiscreteColorMapping m = new DiscreteColorMapping();
		m.addMapping("car,pt", 1);
		// "car,pt" also matches *car*, but the exact rule was added first, so it gives 1.
		m.addMapping("*car*", 2);
		m.addMapping("*pt*", 3);
		assertEquals(1, m.getColor("car,pt"));
		assertEquals(2, m.getColor("bike,car"));
		assertEquals(3, m.getColor("pt,walk"));
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor("bus"));
	}

	@Test
	void unmatchedTextsGetTheDefaultUntilACatchAllRuleExists() {
		DiscreteColorMapping m = new DiscreteColorMapping();
		m.addMapping("a.b", 5);

		// The dot is literal and the match covers the whole text, so "xa.b" and "axb" both miss
		// the rule "a.b".
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor("xa.b"));
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor("axb"));
		assertEquals(5, m.getColor("a.b"));
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor(null));

		m.addMapping("*", 7);
		assertEquals(7, m.getColor("axb"));
		// A catch-all * rule also matches null.
		assertEquals(7, m.getColor(null));

		m.removeAllMappings();
		assertEquals(NumericColorMapping.DEFAULT_COLOR, m.getColor("a.b"));
	}
}
