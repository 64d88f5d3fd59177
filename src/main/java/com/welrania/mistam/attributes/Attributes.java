package com.welrania.mistam.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values attached to one object (a household, a transit stop, ...), kept in the order they
 * were first put.
 */
public class Attributes {

	/**
	 * The LinkedHashMap keeps first-put order, which the stream writer and forEach follow. Putting
	 * a value for an existing name keeps its place.
	 */
	final Map<String, Object> values = new LinkedHashMap<>(4);

	/**
	 * @return the value, or null if the object has no attribute of that name
	 */
	public Object getAttribute(final String name) {
		return this.values.get(name);
	}

	/**
	 * @return the value the name held before, or null
	 */
	public Object putAttribute(final String name, final Object value) {
		return this.values.put(name, value);
	}

	/**
	 * @return the removed value, or null if there was none
	 */
	public Object removeAttribute(final String name) {
		return this.values.remove(name);
	}

	public int size() {
		return this.values.size();
	}

}
