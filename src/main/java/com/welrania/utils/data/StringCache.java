package com.welrania.utils.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns strings read in large numbers (activity types, modes, attribute values), so equal
 * strings share one instance.
 */
public final class StringCache {

	private static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

	private StringCache() {
	}

	/**
	 * Returns the shared instance equal to s; null gives null.
	 */
	public static String get(final String s) {
		if (s == null) {
			return null;
		}
		// putIfAbsent returns the earlier instance, or null when s was just stored and so becomes
		// the shared one.
		final String cached = cache.putIfAbsent(s, s);
		return cached == null ? s : cached;
	}

}
