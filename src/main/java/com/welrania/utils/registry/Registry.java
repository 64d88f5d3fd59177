package com.welrania.utils.registry;

import java.util.Collection;

/**
 * Holds objects (tools, factories, listeners, ...) that can be looked up by class or interface.
 */
public interface Registry {

	/**
	 * Registers the object; it is found under its own class and every class or interface it
	 * extends or implements.
	 */
	void register(Object object);

	/**
	 * Registers the object only under the given classes, so it is found when looking up exactly
	 * one of them, but not under the other types of the object.
	 */
	void register(Object object, Class<?>... asClasses);

	/**
	 * Removes every registration of the object.
	 */
	void remove(Object object);

	/**
	 * @return the first registered object of the given class, or null if there is none
	 */
	<T> T find(Class<T> klass);

	/**
	 * @return all registered objects of the given class, in the order they were registered
	 */
	<T> Collection<T> findAll(Class<T> klass);

	/**
	 * The listener is told of objects registered or removed that can be found under one of the
	 * given classes.
	 */
	void addRegistryListener(RegistryListener listener, Class<?>... classes);

	/**
	 * Stops telling the listener about the given classes.
	 */
	void removeRegistryListener(RegistryListener listener, Class<?>... classes);

}
