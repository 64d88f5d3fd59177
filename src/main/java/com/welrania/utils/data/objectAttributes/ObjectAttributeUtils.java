/*
 * Gathers the attribute names of every object in an ObjectAttributes, each name once, in the order
 * first met while going over the object ids.
 */
package com.welrania.utils.data.objectAttributes;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ObjectAttributeUtils {

	private ObjectAttributeUtils() {
	}

	/**
	 * @return the names of all attributes any object has
	 */
	public static Set<String> keySet(final ObjectAttributes attributes) {
		final Set<String> names = new LinkedHashSet<>();
		for (String id : attributes.getObjectIds()) {
			names.addAll(attributes.getAttributes(id).keySet());
		}
		return names;
	}

}
