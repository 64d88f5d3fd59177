package com.welrania.utils.collections;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

/**
 * A set of primitive int values, without boxing. The iteration order is not defined.
 */
public class IntSet {

	private final IntOpenHashSet set = new IntOpenHashSet();

	/**
	 * @return <code>true</code> if the value was not yet in the set.
	 */
	public boolean add(final int value) {
		return this.set.add(value);
	}

	public boolean contains(final int value) {
		return this.set.contains(value);
	}

	public void clear() {
		this.set.clear();
	}

	public int size() {
		return this.set.size();
	}

	public boolean isEmpty() {
		return this.set.isEmpty();
	}

	public IntIterator iterator() {
		// The fastutil iterator is wrapped so callers depend only on this class's own IntIterator
		// type.
		final it.unimi.dsi.fastutil.ints.IntIterator iter = this.set.iterator();
		return new IntIterator() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public int next() {
				// nextInt rather than next, so the value is never boxed to an Integer.
				return iter.nextInt();
			}
		};
	}

	public interface IntIterator {
		boolean hasNext();

		int next();
	}

}
