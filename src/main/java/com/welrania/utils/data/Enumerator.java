package com.welrania.utils.data;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers objects in the order they are first seen (0, 1, 2, ...), so data can store a small
 * index instead of the object and look the object up again by its index.
 */
public class Enumerator<T> {

	private final Object2IntOpenHashMap<T> indices = new Object2IntOpenHashMap<>();
	private final List<T> objects = new ArrayList<>();

	public Enumerator() {
		// -1 means "no index yet", since valid indices start at 0.
		this.indices.defaultReturnValue(-1);
	}

	/**
	 * @return the index of the object, giving it the next free index if it has none yet
	 */
	public synchronized int get(final T object) {
		int idx = this.indices.getInt(object);
		if (idx < 0) {
			// An index is always the object's position in objects, so get(int) finds it again.
			idx = this.objects.size();
			this.indices.put(object, idx);
			this.objects.add(object);
		}
		return idx;
	}

	/**
	 * @return the object with the given index
	 * @throws IndexOutOfBoundsException if no object has that index
	 */
	public synchronized T get(final int index) {
		return this.objects.get(index);
	}

}
