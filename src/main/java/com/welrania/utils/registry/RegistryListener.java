package com.welrania.utils.registry;

/**
 * Is told when objects of the classes it listens to are registered in or removed from a
 * {@link Registry}.
 */
@FunctionalInterface
public interface RegistryListener {

	/**
	 * DefaultRegistry calls this after the change, on the thread that made it.
	 */
	void registryChanged(RegistryChangeEvent event);

}
