package com.welrania.utils.data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DoubleUtils {

	/**
	 * ThreadLocal because DecimalFormat is not thread-safe. Locale.ROOT makes the decimal
	 * separator "." under any default locale.
	 */
	private static final ThreadLocal<DecimalFormat> FORMAT = ThreadLocal
			.withInitial(() -> new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT)));

	private DoubleUtils() {
	}

	/**
	 * Tells if the object is a number.
	 */
	public static boolean isDoubleCompatible(final Object o) {
		return o instanceof Number;
	}

	/**
	 * Tells if values of the class are numbers.
	 */
	public static boolean isDoubleCompatibleClass(final Class<?> c) {
		// Primitive classes are not subclasses of Number, so they are listed one by one; char and
		// boolean do not count.
		return c != null && (Number.class.isAssignableFrom(c) || c == double.class || c == float.class
				|| c == long.class || c == int.class || c == short.class || c == byte.class);
	}

	/**
	 * @return the number's value; a text is parsed; null, a text that is no number and any other
	 *         object give NaN
	 */
	public static double asDouble(final Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof String) {
			try {
				// Surrounding blanks are allowed: " 2.5 " gives 2.5.
				return Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	/**
	 * Writes the value for display with at most two decimals, e.g. "12", "0.5", "1234.57".
	 */
	public static String format(final double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			// Gives "NaN", "Infinity" or "-Infinity" instead of DecimalFormat's own symbols.
			return Double.toString(value);
		}
		return FORMAT.get().format(value);
	}

}
