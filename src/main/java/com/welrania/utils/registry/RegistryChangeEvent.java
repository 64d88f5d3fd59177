package com.welrania.utils.registry;

import java.util.Collection;

/**
 * Tells a {@link RegistryListener} which objects were registered or removed.
 */
public interface RegistryChangeEvent {

	/**
	 * @return true if the objects were registered, false if they were removed
	 */
	boolean objectsAreAdded();

	/**
	 * The objects registered or removed by this change.
	 */
	Collection<?> getChangedObjects();

}
