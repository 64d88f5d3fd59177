package com.welrania.utils.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps objects for classes: an object registered for a class is found for that class and all
 * its subclasses and implementations.
 */
public class ClassBasedRegistry<T> {

	private static final class Entry<T> {
		final Class<?> klass;
		final T object;

		Entry(final Class<?> klass, final T object) {
			this.klass = klass;
			this.object = object;
		}
	}

	private final List<Entry<T>> entries = new ArrayList<>();

	public synchronized void register(final Class<?> klass, final T object) {
		this.entries.add(new Entry<>(klass, object));
	}

	/**
	 * @return the objects registered for the given class or one of its supertypes, in
	 *         registration order
	 */
	public synchronized Collection<T> findAll(final Class<?> klass) {
		final List<T> result = new ArrayList<>();
		for (Entry<T> e : this.entries) {
			// An object registered for Number is found for Integer, not the reverse. One
			// registered under several matching classes is returned once; the check uses equals.
			if (e.klass.isAssignableFrom(klass) && !result.contains(e.object)) {
				result.add(e.object);
			}
		}
		return result;
	}

	/**
	 * Removes the object from every class it was registered for.
	 */
	public synchronized void remove(final T object) {
		// Matches by identity, unlike the equals check in findAll.
		this.entries.removeIf(e -> e.object == object);
	}

}
