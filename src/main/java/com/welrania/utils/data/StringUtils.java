package com.welrania.utils.data;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Like equals, but null equals null.
	 */
	public static boolean equal(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Splits the text at every delimiter. Unlike {@link String#split(String)}, the delimiter is no
	 * regular expression and empty parts are kept, also at the end: "a\t\tb\t" gives "a", "", "b",
	 * "".
	 */
	public static String[] explode(final String text, final char delimiter) {
		final List<String> parts = new ArrayList<>();
		int start = 0;
		int idx;
		while ((idx = text.indexOf(delimiter, start)) >= 0) {
			parts.add(text.substring(start, idx));
			start = idx + 1;
		}
		// The part after the last delimiter is always added, so an empty text gives one empty part
		// and n delimiters give n + 1 parts.
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}

}
