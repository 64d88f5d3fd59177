package com.welrania.utils.data;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean arrayContains(final int[] array, final int value) {
		if (array == null) {
			return false;
		}
		for (int v : array) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares with equals; null finds a null element.
	 */
	public static boolean arrayContains(final Object[] array, final Object value) {
		if (array == null) {
			return false;
		}
		for (Object v : array) {
			if (Objects.equals(v, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins the elements' texts with the separator between them.
	 */
	public static String arrayToString(final Object[] array, final String separator) {
		final StringBuilder sb = new StringBuilder();
		// Unlike arrayContains, a null array is not accepted here.
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null element is written as "null".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Joins the elements with "," in their iteration order; {@link #stringToSet(String)} reads
	 * the text back.
	 */
	public static String setToString(final Collection<?> set) {
		return setToString(set, ",");
	}

	/**
	 * Joins the elements' texts, in iteration order, with the separator between them.
	 */
	public static String setToString(final Collection<?> set, final String separator) {
		return arrayToString(set.toArray(), separator);
	}

	/**
	 * Splits the text at ","; the parts are trimmed, empty ones left out, the order kept.
	 */
	public static Set<String> stringToSet(final String text) {
		// A LinkedHashSet keeps the first occurrence of each part in text order and drops
		// duplicates.
		final Set<String> set = new LinkedHashSet<>();
		// Parts that contain "," or have leading or trailing blanks do not survive a round trip
		// through setToString. An empty text gives an empty set.
		for (String part : text.split(",")) {
			final String p = part.trim();
			if (!p.isEmpty()) {
				set.add(p);
			}
		}
		return set;
	}

}
