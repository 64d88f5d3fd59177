package com.welrania.mistam.pt.analysis;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Objects that change over time: each object holds from the time it is put until the next one. A
 * {@code null} object marks a time from which nothing holds.
 *
 * @param <T> the type of the objects
 */
public class TimeObjects<T> {

	/**
	 * Sorted by time, so floorEntry finds the object in force at any time.
	 */
	private final NavigableMap<Double, T> objects = new TreeMap<>();

	/**
	 * Sets the object holding from the given time on; an object put earlier for the same time is
	 * replaced.
	 */
	public void put(final double time, final T object) {
		this.objects.put(time, object);
	}

	/**
	 * @return the object put last at or before the given time, or {@code null} if there is none
	 */
	public T get(final double time) {
		// A time before the first put has no floor entry; a null object put at or before it also
		// yields null.
		Map.Entry<Double, T> e = this.objects.floorEntry(time);
		return e == null ? null : e.getValue();
	}

}
