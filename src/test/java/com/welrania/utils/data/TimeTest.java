/*
 * Checks that Time reads "hh:mm[:ss[.fraction]]" strings and plain second counts as seconds,
 * rejects malformed parts, and writes seconds back in several formats, with an empty string for
 * the undefined time.
 */
package com.welrania.utils.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrania.utils.data.Time.TimeFormat;

import org.junit.jupiter.api.Test;

public class TimeTest {

	@Test
	void parsesTimeStrings() {
		assertEquals(27000.0, Time.parseTime("07:30:00"));
		assertEquals(27000.0, Time.parseTime("07:30"));
		// 25 h 30 min 15.5 s gives 90000 + 1800 + 15.5 = 91815.5, so hours past 24 are accepted.
		assertEquals(91815.5, Time.parseTime("25:30:15.5"));
		assertEquals(-300.0, Time.parseTime("-00:05:00"));
		assertEquals(3600.0, Time.parseTime(" 3600 "));
		assertNull(Time.parseTime(""));
		assertNull(Time.parseTime(null));
	}

	@Test
	void rejectsBadInput() {
		// Minutes or seconds of 60, four parts, empty parts, exponent notation, a letter inside a
		// part and a doubled sign all throw.
		for (String bad : new String[] { "abc", "7:60:00", "07:30:60", "1:2:3:4", "07:", ":30", "1e3", "07:x0", "--1" }) {
			assertThrows(IllegalArgumentException.class, () -> Time.parseTime(bad), bad);
		}
	}

	@Test
	void writesTimes() {
		// Fractions are cut off, not rounded: 27005.9 gives 05 seconds, not 06.
		assertEquals("07:30:05", Time.writeTime(27005.9));
		assertEquals("07:30", Time.writeTime(27005, TimeFormat.HH_MM));
		assertEquals("073005", Time.writeTime(27005, TimeFormat.HHMMSS));
		assertEquals("07.30", Time.writeTime(27005, TimeFormat.HH_MM, '.'));
		// Hours are not limited to two digits.
		assertEquals("100:00:00", Time.writeTime(360000));
		assertEquals("-00:05:00", Time.writeTime(-300));
		assertEquals("", Time.writeTime(Time.getUndefinedTime()));
		assertTrue(Time.isUndefinedtime(Time.getUndefinedTime()));
		// what is written is read back
		assertEquals(-3723.0, Time.parseTime(Time.writeTime(-3723)));
	}

}
