package com.welrania.utils.data;

/**
 * An object shown under a name, e.g. as an item of a combo box: {@link #toString()} gives the
 * name.
 */
public class NamedObject<T> {

	private final T object;
	private final String name;

	public NamedObject(final T object, final String name) {
		this.object = object;
		this.name = name;
	}

	public T get() {
		return this.object;
	}

	@Override
	public String toString() {
		// Only the name is shown. Equals is not overridden, so two instances are equal only if
		// they are the same object.
		return this.name;
	}

}
