package com.welrania.utils.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns ids: equal ids handed in give back one shared instance, so large data sets read from
 * files hold each id text only once.
 */
public final class IdCache {

	private static final ConcurrentHashMap<String, Id> cache = new ConcurrentHashMap<>();

	private IdCache() {
	}

	/**
	 * Returns the cached instance equal to id, caching id itself if none is known yet.
	 */
	public static Id get(final Id id) {
		if (id == null) {
			return null;
		}
		// putIfAbsent is atomic: threads racing with equal ids all get the same instance. Entries
		// are never removed.
		final Id cached = cache.putIfAbsent(id.toString(), id);
		return cached == null ? id : cached;
	}

	/**
	 * Returns the cached id for the given text, creating it if none is known yet.
	 */
	public static Id get(final String id) {
		if (id == null) {
			return null;
		}
		// The Id made here is the one cached; later calls with equal text return it.
		return cache.computeIfAbsent(id, Id::create);
	}

}
