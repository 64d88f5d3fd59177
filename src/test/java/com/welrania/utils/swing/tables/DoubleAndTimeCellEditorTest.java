/*
 * Checks parse, which turns a trimmed decimal number or an hh:mm:ss time into a value and returns
 * null for any other text, empty text included.
 */
package com.welrania.utils.swing.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DoubleAndTimeCellEditorTest {

	@Test
	void acceptsNumbersAndTimesOfDayOnly() {
		assertEquals(12.5, DoubleAndTimeCellEditor.parse(" 12.5 "));
		// A time is read as seconds of the day: 7 * 3600 + 30 * 60 = 27000.
		assertEquals(7 * 3600 + 30 * 60, DoubleAndTimeCellEditor.parse("07:30:00"));
		assertNull(DoubleAndTimeCellEditor.parse("7h"));
		assertNull(DoubleAndTimeCellEditor.parse("07:x"));
		assertNull(DoubleAndTimeCellEditor.parse(""));
	}
}
