package com.welrania.via.utils;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;

/**
 * Parses the numbers of imported tables and of input fields, where times of day may stand for
 * numbers of seconds; shortens ids for display.
 */
public final class DataUtils {

	private DataUtils() {
	}

	/**
	 * Parses a time ("HH:MM:SS" or "HH:MM", see {@link Time#parseTime(String)}) as its number of
	 * seconds, and anything else as a number ("NaN" and "Infinity" included). Surrounding blanks
	 * are ignored.
	 *
	 * @throws NumberFormatException for null, a blank text, or one that is neither
	 */
	public static double parseTimeOrDouble(final String text) {
		if (text == null) {
			throw new NumberFormatException("null");
		}
		final String t = text.trim();
		// A colon marks the text as a time. Such text is never tried as a plain number, so a
		// failed time parse throws instead of falling back.
		if (t.indexOf(':') >= 0) {
			try {
				final Double seconds = Time.parseTime(t);
				// A null from parseTime is treated like a failed parse.
				if (seconds != null) {
					return seconds;
				}
			} catch (final IllegalArgumentException e) {
				// not a time, reported below
			}
			throw new NumberFormatException("Neither a time nor a number: " + text);
		}
		// A blank text reaches this call and throws NumberFormatException.
		return Double.parseDouble(t);
	}

	/**
	 * The id as text, at most maxLength characters long: a longer id keeps its beginning and end
	 * around an ellipsis ("\u2026"), as ids often differ only at one end.
	 */
	public static String shortenId(final Id id, final int maxLength) {
		final String text = id.toString();
		if (text.length() <= maxLength) {
			return text;
		}
		// The ellipsis takes one character, and an odd rest goes to the head. Example: maxLength 8
		// gives a head of 4, a tail of 3, and 4 + 1 + 3 = 8 characters.
		final int tail = (maxLength - 1) / 2;
		final int head = maxLength - 1 - tail;
		return text.substring(0, head) + "\u2026" + text.substring(text.length() - tail);
	}

	/** As {@link #parseTimeOrDouble(String)}, narrowed to float. */
	public static float parseTimeOrFloat(final String text) {
		return (float) parseTimeOrDouble(text);
	}
}
