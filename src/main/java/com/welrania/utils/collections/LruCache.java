package com.welrania.utils.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of limited size: when a new entry would exceed the capacity, the entry that was used least
 * recently is dropped. Reading an entry counts as using it, which changes the order of the
 * entries; for that reason all access is synchronized.
 */
public class LruCache<K, V> {

	private final LinkedHashMap<K, V> map;

	/**
	 * @param capacity the number of entries the cache keeps at most
	 */
	public LruCache(final int capacity) {
		// The third argument orders entries by access, so get moves an entry to the end. Capacity
		// + 1 with load factor 1.0 keeps the table from resizing while it briefly holds one entry
		// too many.
		this.map = new LinkedHashMap<K, V>(capacity + 1, 1.0f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
				// Checked after every insert. With capacity 0, each new entry is dropped at once.
				return size() > capacity;
			}
		};
	}

	/**
	 * @return the cached value, or <code>null</code> if the key is not (or no longer) cached.
	 */
	public synchronized V get(final K key) {
		return this.map.get(key);
	}

	public synchronized void put(final K key, final V value) {
		this.map.put(key, value);
	}

}
