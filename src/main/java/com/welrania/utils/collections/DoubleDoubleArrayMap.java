package com.welrania.utils.collections;

import java.util.Arrays;

/**
 * A map from double keys to double values, kept sorted by key in two parallel arrays. Keys that
 * arrive in rising order are appended at the end; others are inserted in place.
 */
public class DoubleDoubleArrayMap {

	private double[] keys = new double[8];
	private double[] values = new double[8];
	/**
	 * Slots 0 to size-1 hold entries with strictly rising keys; later slots are unused.
	 */
	private int size = 0;

	/**
	 * Sets the value for the key, replacing an existing value.
	 */
	public void put(final double key, final double value) {
		int idx = indexOf(key);
		if (idx >= 0) {
			this.values[idx] = value;
		} else {
			// indexOf encodes a missing key as -(insertion point) - 1; this undoes it.
			insert(-idx - 1, key, value);
		}
	}

	/**
	 * Sets the value for the key to <code>valueIfAbsent</code> if the key is not in the map yet,
	 * and adds <code>increment</code> to the existing value otherwise.
	 */
	public void putOrIncrement(final double key, final double valueIfAbsent, final double increment) {
		int idx = indexOf(key);
		if (idx >= 0) {
			this.values[idx] += increment;
		} else {
			insert(-idx - 1, key, valueIfAbsent);
		}
	}

	/**
	 * @return the value of the greatest key less than or equal to the given key, or
	 *     {@link Double#NaN} if there is no such key.
	 */
	public double floor(final double key) {
		int idx = indexOf(key);
		if (idx >= 0) {
			return this.values[idx];
		}
		// One before the insertion point: with keys [1, 3], key 2 gives -2, so index 0 and the
		// value of key 1; key 0 gives -1, so NaN.
		int before = -idx - 2;
		if (before < 0) {
			return Double.NaN;
		}
		return this.values[before];
	}

	public int size() {
		return this.size;
	}

	/**
	 * @return an iterator over the entries in rising key order. Call {@link DoubleDoubleIterator#next()}
	 *     before reading the first entry.
	 */
	public DoubleDoubleIterator iterator() {
		return new DoubleDoubleIterator();
	}

	private int indexOf(final double key) {
		// shortcut for keys added in rising order
		if (this.size == 0 || key > this.keys[this.size - 1]) {
			// Same encoding as binarySearch, with the insertion point at the end.
			return -this.size - 1;
		}
		return Arrays.binarySearch(this.keys, 0, this.size, key);
	}

	private void insert(final int idx, final double key, final double value) {
		if (this.size == this.keys.length) {
			// Grows 8, 16, 32 slots; both arrays grow together to stay parallel.
			int newLength = this.keys.length * 2;
			this.keys = Arrays.copyOf(this.keys, newLength);
			this.values = Arrays.copyOf(this.values, newLength);
		}
		// Shifts the tail one slot right; nothing moves when idx equals size.
		System.arraycopy(this.keys, idx, this.keys, idx + 1, this.size - idx);
		System.arraycopy(this.values, idx, this.values, idx + 1, this.size - idx);
		this.keys[idx] = key;
		this.values[idx] = value;
		this.size++;
	}

	public class DoubleDoubleIterator {
		/**
		 * Starts before the first entry, so key() and value() before next() go out of bounds.
		 */
		private int index = -1;

		public boolean hasNext() {
			return this.index + 1 < DoubleDoubleArrayMap.this.size;
		}

		/**
		 * Moves to the next entry.
		 */
		public void next() {
			this.index++;
		}

		public double key() {
			return DoubleDoubleArrayMap.this.keys[this.index];
		}

		public double value() {
			return DoubleDoubleArrayMap.this.values[this.index];
		}
	}

}
