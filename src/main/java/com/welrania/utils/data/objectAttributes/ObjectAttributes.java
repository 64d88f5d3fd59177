package com.welrania.utils.data.objectAttributes;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named attribute values of objects, the objects given by their id text.
 */
public class ObjectAttributes {

	/**
	 * Object order is that of a HashMap, with no fixed order. Each object's attributes keep
	 * insertion order.
	 */
	private final Map<String, Map<String, Object>> attributes = new HashMap<>();

	/**
	 * @return the value the attribute had before, or null
	 */
	public Object putAttribute(final String objectId, final String attribute, final Object value) {
		// The object's map is made on the first put. Putting an existing attribute again replaces
		// its value but keeps its place in the order.
		return this.attributes.computeIfAbsent(objectId, k -> new LinkedHashMap<>(4)).put(attribute, value);
	}

	/**
	 * @return the attribute's value, or null if the object has no such attribute
	 */
	public Object getAttribute(final String objectId, final String attribute) {
		final Map<String, Object> atts = this.attributes.get(objectId);
		return atts == null ? null : atts.get(attribute);
	}

	/**
	 * @return the object's attributes by name, in the order they were first put; empty for an
	 *         unknown object. Not to be changed.
	 */
	public Map<String, Object> getAttributes(final String objectId) {
		final Map<String, Object> atts = this.attributes.get(objectId);
		// The map returned is a read-only view, so later puts to the object show through it.
		return atts == null ? Collections.emptyMap() : Collections.unmodifiableMap(atts);
	}

	/**
	 * @return the ids of all objects that have attributes
	 */
	public Set<String> getObjectIds() {
		return Collections.unmodifiableSet(this.attributes.keySet());
	}

	/**
	 * @return the number of objects that have attributes
	 */
	public int size() {
		return this.attributes.size();
	}

	/**
	 * Removes the attribute from every object.
	 */
	public void removeAttributeFromAll(final String attribute) {
		for (Map<String, Object> atts : this.attributes.values()) {
			// Objects left with no attributes stay among getObjectIds and still count in size().
			atts.remove(attribute);
		}
	}

}
