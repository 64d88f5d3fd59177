package com.welrania.utils.data.csv;

public final class CsvUtils {

	private CsvUtils() {
	}

	/**
	 * Tells if the lines look like records separated by ';': every non-empty line holds the same,
	 * non-zero number of semicolons outside quotes.
	 */
	public static boolean isLikelySemicolonSeparated(final String[] lines) {
		return isLikelySeparated(lines, ';');
	}

	/**
	 * Tells if the lines look like records separated by ',': every non-empty line holds the same,
	 * non-zero number of commas outside quotes.
	 */
	public static boolean isLikelyCommaSeparated(final String[] lines) {
		return isLikelySeparated(lines, ',');
	}

	private static boolean isLikelySeparated(final String[] lines, final char separator) {
		// -1 means no non-empty line has been seen yet, so an empty array or one holding only
		// empty or null lines gives false.
		int expected = -1;
		for (String line : lines) {
			if (line == null || line.isEmpty()) {
				continue;
			}
			final int count = countOutsideQuotes(line, separator);
			// A line with no separator, or with a count differing from the first line's, rejects
			// the whole input. For example, counts 2, 2, 3 give false.
			if (count == 0 || expected >= 0 && count != expected) {
				return false;
			}
			expected = count;
		}
		return expected > 0;
	}

	private static int countOutsideQuotes(final String line, final char separator) {
		int count = 0;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			// A doubled quote inside a quoted field toggles twice, so the quoted state is
			// unchanged after it. Quotes are never carried over from one line to the next.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				count++;
			}
		}
		return count;
	}

	/**
	 * @return for each name, the index of the first field equal to it, or -1 if there is none
	 */
	public static int[] findFieldIndices(final String[] fields, final String[] names) {
		final int[] indices = new int[names.length];
		for (int n = 0; n < names.length; n++) {
			indices[n] = -1;
			for (int i = 0; i < fields.length; i++) {
				// The break keeps the first match, so with duplicate field names the lowest index
				// wins.
				if (fields[i].equals(names[n])) {
					indices[n] = i;
					break;
				}
			}
		}
		return indices;
	}

}
