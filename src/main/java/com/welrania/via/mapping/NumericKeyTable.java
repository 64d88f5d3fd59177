package com.welrania.via.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The entries of a numeric mapping: numeric keys kept in ascending order, one value per key, plus
 * at most one value for the key NaN. Shared by the numeric color, float and option mappings.
 * <p>
 * A number is looked up either by classes or by interpolation. As classes, the keys are class
 * boundaries: a number gets the value of the largest key not greater than it, so a number equal to
 * a key belongs to the class that starts there. Interpolating, a number between two keys gets a
 * value mixed between theirs in proportion to its position. Either way numbers below the first key
 * get the first value and numbers above the last key the last value.
 * <p>
 * Layers look values up while they draw, on their own threads, while a setup dialog may change the
 * mapping. Every change therefore builds a new immutable state, and a lookup works on the one
 * state it fetched.
 */
public final class NumericKeyTable<V>
{
	/** Mixes two values; fraction 0 gives the first, 1 the second. */
	@FunctionalInterface
	public interface Mixer<V>
	{
		V mix(V from, V to, double fraction);
	}

	/** Makes the entry object a mapping lists for a key and its value. */
	@FunctionalInterface
	public interface EntryMaker<V, E>
	{
		E make(double key, V value);
	}

	/**
	 * Replaced whole, never changed in place: writers are serialized by synchronized, and volatile
	 * lets readers see each new state without a lock.
	 */
	private volatile State<V> state = new State<>(new double[0], new Object[0], false, null);

	/**
	 * Adds an entry, or replaces the value of the entry with the same key. NaN is a key of its own.
	 */
	public synchronized void put(final double key, final V value)
	{
		final State<V> s = state;
		if (Double.isNaN(key))
		{
			// NaN stays out of the sorted keys because the lookup compares with <=, which is false
			// for NaN.
			state = new State<>(s.keys, s.values, true, value);
			return;
		}
		final int idx = Arrays.binarySearch(s.keys, key);
		if (idx >= 0)
		{
			// Cloned because lookups may still be working on the old state.
			final Object[] values = s.values.clone();
			values[idx] = value;
			state = new State<>(s.keys, values, s.hasNaN, s.nanValue);
			return;
		}
		// A missing key gives -(insertion point) - 1; keys {0, 10} and key 5 give -2, so pos is 1.
		// Following Double.compare, -0.0 and 0.0 are separate keys.
		final int pos = -idx - 1;
		final int n = s.keys.length;
		final double[] keys = new double[n + 1];
		final Object[] values = new Object[n + 1];
		System.arraycopy(s.keys, 0, keys, 0, pos);
		System.arraycopy(s.values, 0, values, 0, pos);
		keys[pos] = key;
		values[pos] = value;
		System.arraycopy(s.keys, pos, keys, pos + 1, n - pos);
		System.arraycopy(s.values, pos, values, pos + 1, n - pos);
		state = new State<>(keys, values, s.hasNaN, s.nanValue);
	}

	public synchronized void clear()
	{
		state = new State<>(new double[0], new Object[0], false, null);
	}

	/**
	 * The value for the number: by interpolation with the mixer, or by classes when the mixer is
	 * null. NaN gets the value of the NaN entry; a NaN without such an entry, or any number while
	 * there are no entries, gets the given missing value.
	 */
	@SuppressWarnings("unchecked")
	public V get(final double number, final V missing, final Mixer<V> mixer)
	{
		// Read once; every later step uses s, so a concurrent put cannot mix two states into one
		// lookup.
		final State<V> s = state;
		if (Double.isNaN(number))
			return s.hasNaN ? s.nanValue : missing;
		final int n = s.keys.length;
		if (n == 0)
			return missing;
		// binary search for the largest key not greater than the number
		int lo = 0;
		int hi = n - 1;
		while (lo <= hi)
		{
			final int mid = (lo + hi) >>> 1;
			// <= puts a number equal to a key at that key, the start of its class.
			if (s.keys[mid] <= number)
				lo = mid + 1;
			else
				hi = mid - 1;
		}
		// hi is the largest index with a key not greater than the number, or -1 when the number is
		// below every key.
		final int i = hi;
		if (i < 0)
			return (V) s.values[0];
		// The last key has no right neighbour, so numbers at or above it take its value even when
		// interpolating.
		if (i == n - 1 || mixer == null)
			return (V) s.values[i];
		// keys[i] <= number < keys[i + 1], so the divisor is positive and the fraction lies in [0,
		// 1); keys 10 and 20 with number 15 give 0.5.
		final double fraction = (number - s.keys[i]) / (s.keys[i + 1] - s.keys[i]);
		return mixer.mix((V) s.values[i], (V) s.values[i + 1], fraction);
	}

	/** The entries sorted by key, a NaN entry last, made with the given maker. */
	@SuppressWarnings("unchecked")
	public <E> List<E> entries(final EntryMaker<V, E> maker)
	{
		final State<V> s = state;
		// One extra slot for a NaN entry.
		final List<E> list = new ArrayList<>(s.keys.length + 1);
		for (int i = 0; i < s.keys.length; i++)
			list.add(maker.make(s.keys[i], (V) s.values[i]));
		if (s.hasNaN)
			list.add(maker.make(Double.NaN, s.nanValue));
		return list;
	}

	/** The number of entries, the NaN entry included. */
	public int size()
	{
		final State<V> s = state;
		return s.keys.length + (s.hasNaN ? 1 : 0);
	}

	/** The smallest key, NaN excluded; NaN when there is no such entry. */
	public double minKey()
	{
		final double[] keys = state.keys;
		return keys.length == 0 ? Double.NaN : keys[0];
	}

	/** The largest key, NaN excluded; NaN when there is no such entry. */
	public double maxKey()
	{
		final double[] keys = state.keys;
		return keys.length == 0 ? Double.NaN : keys[keys.length - 1];
	}

	/**
	 * Its arrays are never written after construction; values is an Object[] because Java cannot
	 * create a V[].
	 */
	private static final class State<V>
	{
		final double[] keys;
		final Object[] values;
		final boolean hasNaN;
		final V nanValue;

		State(final double[] keys, final Object[] values, final boolean hasNaN, final V nanValue)
		{
			this.keys = keys;
			this.values = values;
			this.hasNaN = hasNaN;
			this.nanValue = nanValue;
		}
	}
}
