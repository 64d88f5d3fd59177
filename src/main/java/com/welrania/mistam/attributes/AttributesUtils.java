package com.welrania.mistam.attributes;

import java.io.IOException;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Reaches into the package-private map of Attributes. The consumer must not add or remove
 * attributes meanwhile, or the map's iterator throws ConcurrentModificationException.
 */
public final class AttributesUtils {

	/**
	 * Receives name and value of an attribute and may fail writing them.
	 */
	@FunctionalInterface
	public interface IOConsumer {
		void accept(String name, Object value) throws IOException;
	}

	private AttributesUtils() {
	}

	/**
	 * Calls the consumer with each name and value, in the order the attributes were first put.
	 */
	public static void forEach(final Attributes attributes, final BiConsumer<String, Object> consumer) {
		attributes.values.forEach(consumer);
	}

	/**
	 * Like {@link #forEach}, but stops at the first IOException and throws it on.
	 */
	public static void forEachIO(final Attributes attributes, final IOConsumer consumer) throws IOException {
		// A plain loop, because a lambda given to Map.forEach cannot throw the checked
		// IOException.
		for (Map.Entry<String, Object> e : attributes.values.entrySet()) {
			consumer.accept(e.getKey(), e.getValue());
		}
	}

}
