/*
 * Keeps registrations in a list guarded by the registry's monitor and tells listeners after each
 * change. An object matches a looked-up class by instanceof when it was registered without
 * classes, or else by exact identity with one of the classes it was registered under. Notification
 * runs outside the lock on a copy of the listener list, so a listener may itself register, remove
 * or change listeners.
 */
package com.welrania.utils.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registry keeping its objects in registration order. Listeners are called on the thread that
 * registers or removes an object, after the change.
 */
public class DefaultRegistry implements Registry {

	private static final class Entry {
		final Object object;
		/** null: registered under all of its types */
		final Class<?>[] asClasses;

		Entry(final Object object, final Class<?>[] asClasses) {
			this.object = object;
			this.asClasses = asClasses;
		}

		boolean isA(final Class<?> klass) {
			if (this.asClasses == null) {
				return klass.isInstance(this.object);
			}
			for (Class<?> c : this.asClasses) {
				// Only the exact class matches here, not a supertype of it.
				if (klass == c) {
					return true;
				}
			}
			return false;
		}
	}

	private static final class ListenerEntry {
		final RegistryListener listener;
		final Class<?> klass;

		ListenerEntry(final RegistryListener listener, final Class<?> klass) {
			this.listener = listener;
			this.klass = klass;
		}
	}

	private final List<Entry> entries = new ArrayList<>();
	private final List<ListenerEntry> listeners = new ArrayList<>();

	@Override
	public void register(final Object object) {
		add(new Entry(object, null));
	}

	@Override
	public void register(final Object object, final Class<?>... asClasses) {
		// The array is copied, so later changes by the caller leave the registration alone; an
		// empty array makes the object findable under no class.
		add(new Entry(object, asClasses.clone()));
	}

	private void add(final Entry entry) {
		synchronized (this) {
			this.entries.add(entry);
		}
		fireChange(List.of(entry), true);
	}

	@Override
	public void remove(final Object object) {
		final List<Entry> removed = new ArrayList<>();
		synchronized (this) {
			this.entries.removeIf(e -> {
				// Compares by identity, not equals, so an equal but distinct object stays
				// registered.
				if (e.object == object) {
					removed.add(e);
					return true;
				}
				return false;
			});
		}
		if (!removed.isEmpty()) {
			// Only removals that found something are announced.
			fireChange(removed, false);
		}
	}

	@Override
	public <T> T find(final Class<T> klass) {
		synchronized (this) {
			// Registration order decides which match wins.
			for (Entry e : this.entries) {
				if (e.isA(klass)) {
					return klass.cast(e.object);
				}
			}
		}
		return null;
	}

	@Override
	public <T> Collection<T> findAll(final Class<T> klass) {
		final List<T> result = new ArrayList<>();
		synchronized (this) {
			for (Entry e : this.entries) {
				// contains uses equals, so an object registered several times, or an object equal
				// to one already found, appears once.
				if (e.isA(klass) && !result.contains(e.object)) {
					result.add(klass.cast(e.object));
				}
			}
		}
		return result;
	}

	@Override
	public synchronized void addRegistryListener(final RegistryListener listener, final Class<?>... classes) {
		for (Class<?> klass : classes) {
			this.listeners.add(new ListenerEntry(listener, klass));
		}
	}

	@Override
	public synchronized void removeRegistryListener(final RegistryListener listener, final Class<?>... classes) {
		for (Class<?> klass : classes) {
			// Both the listener and the class must match exactly; the same listener keeps
			// listening under its other classes.
			this.listeners.removeIf(l -> l.listener == listener && l.klass == klass);
		}
	}

	/**
	 * Each listener is called once per change, even if it listens to several matching classes.
	 */
	private void fireChange(final List<Entry> changed, final boolean added) {
		final List<ListenerEntry> copy;
		synchronized (this) {
			copy = new ArrayList<>(this.listeners);
		}
		final List<RegistryListener> told = new ArrayList<>();
		for (ListenerEntry l : copy) {
			// A listener registered for several classes, or several times, is skipped after its
			// first event.
			if (told.contains(l.listener)) {
				continue;
			}
			for (Entry e : changed) {
				if (e.isA(l.klass)) {
					told.add(l.listener);
					// Each event carries only the first changed entry that matches, so a removal
					// of several registrations reports the object once.
					l.listener.registryChanged(new DefaultRegistryChangeEvent(e.object, added));
					break;
				}
			}
		}
	}

}
