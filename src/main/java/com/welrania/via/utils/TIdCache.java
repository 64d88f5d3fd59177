package com.welrania.via.utils;

import com.welrania.utils.data.TId;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns typed ids: equal ids handed in give back one shared instance, so large data sets hold
 * each id only once.
 */
public final class TIdCache {

	private static final ConcurrentHashMap<TId<?>, TId<?>> cache = new ConcurrentHashMap<>();

	private TIdCache() {
	}

	/** The cached id equal to the given one, which is cached itself if none is known yet. */
	@SuppressWarnings("unchecked")
	public static <T> TId<T> get(final TId<T> id) {
		// null is passed straight through, because ConcurrentHashMap refuses null keys.
		if (id == null) {
			return null;
		}
		// putIfAbsent is atomic, so two threads interning equal ids get the same instance. Entries
		// are never removed, so the cache only grows.
		final TId<?> cached = cache.putIfAbsent(id, id);
		return cached == null ? id : (TId<T>) cached;
	}
}
