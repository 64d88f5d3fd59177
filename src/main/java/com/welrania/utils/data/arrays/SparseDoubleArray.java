package com.welrania.utils.data.arrays;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.DoubleBinaryOperator;

/**
 * Doubles stored at int positions, of which only few are set: sorted parallel arrays of positions
 * and values. A position that is not set reads as 0.
 */
public class SparseDoubleArray {

	public static class Entry {
		private final int position;
		private final double value;

		Entry(final int position, final double value) {
			this.position = position;
			this.value = value;
		}

		public int getPosition() {
			return this.position;
		}

		public double getValue() {
			return this.value;
		}
	}

	/**
	 * Kept ascending and without duplicates, as binarySearch needs. values[i] belongs to
	 * positions[i], and both always have the same length.
	 */
	int[] positions = new int[0];
	double[] values = new double[0];

	public double get(final int position) {
		final int idx = Arrays.binarySearch(this.positions, position);
		// An unset position reads as 0, just like a position set to 0.
		return idx < 0 ? 0 : this.values[idx];
	}

	public void set(final int position, final double value) {
		final int idx = Arrays.binarySearch(this.positions, position);
		if (idx < 0) {
			// binarySearch returns -(insertion point) - 1 for a missing position. For example, -3
			// means insert at index 2.
			insert(-(idx + 1), position, value);
		} else {
			this.values[idx] = value;
		}
	}

	/**
	 * A position not yet set takes setValue; a set one has increment added.
	 */
	public void setOrIncrement(final int position, final double setValue, final double increment) {
		final int idx = Arrays.binarySearch(this.positions, position);
		if (idx < 0) {
			insert(-(idx + 1), position, setValue);
		} else {
			this.values[idx] += increment;
		}
	}

	/**
	 * A position not yet set takes the value; a set one takes function(old value, value).
	 */
	public void setOrCompute(final int position, final double value, final DoubleBinaryOperator function) {
		final int idx = Arrays.binarySearch(this.positions, position);
		if (idx < 0) {
			insert(-(idx + 1), position, value);
		} else {
			this.values[idx] = function.applyAsDouble(this.values[idx], value);
		}
	}

	private void insert(final int arrayPosition, final int position, final double value) {
		final int n = this.positions.length;
		// Every insert copies both arrays into new ones that are one element longer.
		final int[] tmpPos = new int[n + 1];
		final double[] tmpValues = new double[n + 1];
		System.arraycopy(this.positions, 0, tmpPos, 0, arrayPosition);
		System.arraycopy(this.values, 0, tmpValues, 0, arrayPosition);
		System.arraycopy(this.positions, arrayPosition, tmpPos, arrayPosition + 1, n - arrayPosition);
		System.arraycopy(this.values, arrayPosition, tmpValues, arrayPosition + 1, n - arrayPosition);
		tmpPos[arrayPosition] = position;
		tmpValues[arrayPosition] = value;
		this.positions = tmpPos;
		this.values = tmpValues;
	}

	/**
	 * @return the set positions with their values, in ascending position order
	 */
	public Iterable<Entry> entries() {
		// The iterator keeps the current arrays. A later insert replaces them and is not seen, but
		// a changed value at an existing position is.
		final int[] pos = this.positions;
		final double[] vals = this.values;
		return () -> new Iterator<Entry>() {
			private int i = 0;

			@Override
			public boolean hasNext() {
				return this.i < pos.length;
			}

			@Override
			public Entry next() {
				if (this.i >= pos.length) {
					throw new NoSuchElementException();
				}
				final Entry e = new Entry(pos[this.i], vals[this.i]);
				this.i++;
				return e;
			}
		};
	}

}
