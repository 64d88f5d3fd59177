package com.welrania.utils.data;

import java.util.regex.Pattern;

/**
 * Parses and writes times of day as used in the simulation files and the user interface. Times
 * are seconds since midnight; hours may go beyond 24 (e.g. "25:30:00" is 91800 seconds) and
 * times may be negative (e.g. a delay of "-00:05:00").
 */
public final class Time {

	/** Output formats of {@link Time#writeTime(double, TimeFormat, char)}. */
	public enum TimeFormat {
		/** e.g. "08:30" */
		HH_MM,
		/** e.g. "08:30:00" */
		HH_MM_SS,
		/** e.g. "083000", without separator */
		HHMMSS
	}

	/** Marks a time that is not set. */
	private static final double UNDEFINED_TIME = Double.NEGATIVE_INFINITY;

	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");

	private Time() {
	}

	public static double getUndefinedTime() {
		return UNDEFINED_TIME;
	}

	public static boolean isUndefinedtime(final double time) {
		return time == UNDEFINED_TIME;
	}

	/**
	 * Writes the time as "HH:MM:SS".
	 */
	public static String writeTime(final double seconds) {
		return writeTime(seconds, TimeFormat.HH_MM_SS, ':');
	}

	public static String writeTime(final double seconds, final TimeFormat format) {
		return writeTime(seconds, format, ':');
	}

	/**
	 * Writes the time in the given format. Fractions of a second are cut off; hours have at least
	 * two digits; a negative time gets a leading '-'. An undefined, NaN or infinite time gives an
	 * empty string. The separator is not used for {@link TimeFormat#HHMMSS}.
	 */
	public static String writeTime(final double seconds, final TimeFormat format, final char separator) {
		// The undefined time is negative infinity, so it also gives an empty string here.
		if (Double.isNaN(seconds) || Double.isInfinite(seconds)) {
			return "";
		}
		final StringBuilder sb = new StringBuilder(10);
		// The floor of the absolute value cuts the fraction toward zero: -90.7 gives 90 seconds,
		// written "-00:01:30".
		long s = (long) Math.floor(Math.abs(seconds));
		// A time between -1 and 0 floors to 0 and is written without a sign, so "-00:00:00" never
		// appears.
		if (seconds < 0 && s > 0) {
			sb.append('-');
		}
		final long h = s / 3600;
		s = s % 3600;
		final long m = s / 60;
		s = s % 60;
		appendTwoDigits(sb, h);
		if (format != TimeFormat.HHMMSS) {
			sb.append(separator);
		}
		appendTwoDigits(sb, m);
		if (format == TimeFormat.HH_MM) {
			return sb.toString();
		}
		if (format != TimeFormat.HHMMSS) {
			sb.append(separator);
		}
		appendTwoDigits(sb, s);
		return sb.toString();
	}

	private static void appendTwoDigits(final StringBuilder sb, final long value) {
		// Pads only below 10, so larger hours keep all their digits: 360000 seconds gives
		// "100:00:00".
		if (value < 10) {
			sb.append('0');
		}
		sb.append(value);
	}

	/**
	 * Parses "HH:MM:SS" (seconds may have a fraction), "HH:MM", or a plain number of seconds,
	 * each optionally with a leading '-'. Hours may have any number of digits; minutes and seconds
	 * must be below 60.
	 *
	 * @return the time in seconds, or null for a null or blank string
	 * @throws IllegalArgumentException if the text is no valid time
	 */
	public static Double parseTime(final String time) {
		if (time == null) {
			return null;
		}
		String t = time.trim();
		if (t.isEmpty()) {
			return null;
		}
		boolean negative = false;
		// Only one leading '-' is taken. A second one fails the checks below, e.g. "--5".
		if (t.charAt(0) == '-') {
			negative = true;
			t = t.substring(1);
		}
		// Limit -1 keeps trailing empty parts, so "08:" gives two parts and fails in parseDigits
		// instead of reading as 8 seconds.
		final String[] parts = t.split(":", -1);
		double seconds;
		try {
			if (parts.length == 1) {
				seconds = parseNonNegative(parts[0], time);
			} else if (parts.length == 2 || parts.length == 3) {
				final double h = parseDigits(parts[0], time);
				final double m = parseDigits(parts[1], time);
				double s = 0;
				if (parts.length == 3) {
					s = parseNonNegative(parts[2], time);
				}
				if (m >= 60 || s >= 60) {
					throw new IllegalArgumentException("Not a valid time: " + time);
				}
				// For example, "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds.
				seconds = h * 3600 + m * 60 + s;
			} else {
				throw new IllegalArgumentException("Not a valid time: " + time);
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a valid time: " + time, e);
		}
		return negative ? -seconds : seconds;
	}

	private static double parseDigits(final String part, final String time) {
		if (part.isEmpty()) {
			throw new IllegalArgumentException("Not a valid time: " + time);
		}
		for (int i = 0; i < part.length(); i++) {
			if (part.charAt(i) < '0' || part.charAt(i) > '9') {
				throw new IllegalArgumentException("Not a valid time: " + time);
			}
		}
		// More than 19 digits throw NumberFormatException, which parseTime turns into
		// IllegalArgumentException.
		return Long.parseLong(part);
	}

	private static double parseNonNegative(final String part, final String time) {
		// Digits with an optional fraction, or a fraction alone: "5", "5." and ".5" pass. "+5",
		// "1e3" and "-5" do not, though parseDouble would take some of them.
		if (!NUMBER.matcher(part).matches()) {
			throw new IllegalArgumentException("Not a valid time: " + time);
		}
		return Double.parseDouble(part);
	}

}
