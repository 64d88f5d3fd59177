package com.welrania.utils.collections;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

/**
 * A set of primitive long values, without boxing. The iteration order is not defined.
 */
public class LongSet {

	private final LongOpenHashSet set = new LongOpenHashSet();

	/**
	 * @return <code>true</code> if the value was not yet in the set.
	 */
	public boolean add(final long value) {
		return this.set.add(value);
	}

	/**
	 * Adds all values of the other set.
	 */
	public void addAll(final LongSet other) {
		// Works on the inner fastutil sets directly, so no value is boxed.
		this.set.addAll(other.set);
	}

	/**
	 * Keeps only the values that are also in the other set.
	 */
	public void retainAll(final LongSet other) {
		// Afterwards this set is the intersection of both; the other set is left unchanged.
		this.set.retainAll(other.set);
	}

	public boolean contains(final long value) {
		return this.set.contains(value);
	}

	public int size() {
		return this.set.size();
	}

	public LongIterator iterator() {
		final it.unimi.dsi.fastutil.longs.LongIterator iter = this.set.iterator();
		return new LongIterator() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public long next() {
				// nextLong rather than next, so the value is never boxed to a Long.
				return iter.nextLong();
			}
		};
	}

	public interface LongIterator {
		boolean hasNext();

		long next();
	}

}
