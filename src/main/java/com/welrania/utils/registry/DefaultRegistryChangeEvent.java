/*
 * Describes one registered or removed object, held as an unmodifiable one-element collection,
 * together with whether it was added.
 */
package com.welrania.utils.registry;

import java.util.Collection;
import java.util.Collections;

public class DefaultRegistryChangeEvent implements RegistryChangeEvent {

	private final Collection<?> changedObjects;
	private final boolean added;

	public DefaultRegistryChangeEvent(final Object changedObject, final boolean added) {
		// singletonList keeps a null object as a single null element.
		this.changedObjects = Collections.singletonList(changedObject);
		this.added = added;
	}

	@Override
	public boolean objectsAreAdded() {
		return this.added;
	}

	@Override
	public Collection<?> getChangedObjects() {
		return this.changedObjects;
	}

}
