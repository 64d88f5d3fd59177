package com.welrania.via.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map holding, per key, a list of values in the order they were put.
 */
public class HashMultiMap<K, V> {

	private final Map<K, List<V>> map = new HashMap<>();

	/** Adds the value to the key's values, also when the key holds it already. */
	public void put(final K key, final V value) {
		// A list is created only on the first put, so every key in the map has at least one value.
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/**
	 * Removes the value once from the key's values; a key left without values is removed.
	 *
	 * @return whether the key held the value
	 */
	public boolean remove(final K key, final V value) {
		final List<V> values = map.get(key);
		if (values == null || !values.remove(value)) {
			return false;
		}
		if (values.isEmpty()) {
			// This keeps the rule that no stored list is empty, which getOne relies on when it
			// calls get(0).
			map.remove(key);
		}
		return true;
	}

	/** The first value put for the key (and not removed), or null. */
	public V getOne(final K key) {
		final List<V> values = map.get(key);
		return values == null ? null : values.get(0);
	}

	/** A copy of the key's values, or null when it has none. */
	public List<V> getAll(final K key) {
		final List<V> values = map.get(key);
		// The copy lets callers change the result without touching the stored list.
		return values == null ? null : new ArrayList<>(values);
	}

	/** The keys with values. */
	public Set<K> keySet() {
		// This is the live key set, so later puts and removes show in it.
		return map.keySet();
	}
}
