package com.welrania.utils.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that tells its listeners about every element added, removed or changed.
 */
public class ObservableList<T> {

	private final List<T> elements = new ArrayList<>();
	/**
	 * Copy-on-write, so a listener may add listeners while an event is being fired; that loop sees
	 * the earlier list.
	 */
	private final List<ListChangeListener<T>> listeners = new CopyOnWriteArrayList<>();

	public void add(final T element) {
		// The list changes before listeners are told, so getElements already shows the new
		// element.
		this.elements.add(element);
		fire(Collections.singletonList(element), Collections.emptyList(), Collections.emptyList());
	}

	/**
	 * Removes the element; listeners are only told if it was in the list.
	 */
	public boolean remove(final T element) {
		// Only the first equal element is removed.
		boolean removed = this.elements.remove(element);
		if (removed) {
			fire(Collections.emptyList(), Collections.singletonList(element), Collections.emptyList());
		}
		return removed;
	}

	/**
	 * Tells the listeners that the element has changed in place.
	 */
	public void update(final T element) {
		// Fired even if the element is not in the list.
		fire(Collections.emptyList(), Collections.emptyList(), Collections.singletonList(element));
	}

	public void clear() {
		if (this.elements.isEmpty()) {
			return;
		}
		// Copied before clearing, because the event keeps this list and must still hold the
		// removed elements.
		List<T> removed = new ArrayList<>(this.elements);
		this.elements.clear();
		fire(Collections.emptyList(), removed, Collections.emptyList());
	}

	public int size() {
		return this.elements.size();
	}

	/**
	 * @return a read-only view of the elements, in the order they were added.
	 */
	public List<T> getElements() {
		return Collections.unmodifiableList(this.elements);
	}

	public void addChangeListener(final ListChangeListener<T> listener) {
		this.listeners.add(listener);
	}

	private void fire(final List<T> added, final List<T> removed, final List<T> changed) {
		ListChangeEvent<T> event = new ListChangeEvent<>(added, removed, changed);
		for (ListChangeListener<T> listener : this.listeners) {
			// An exception from a listener reaches the caller after the list has changed, and
			// later listeners are not told.
			listener.listChanged(event);
		}
	}

	public interface ListChangeListener<T> {
		void listChanged(ListChangeEvent<T> event);
	}

	public static class ListChangeEvent<T> {
		public final List<T> added;
		public final List<T> removed;
		public final List<T> changed;

		/**
		 * The lists are stored as given; fire passes only lists that are never changed afterwards.
		 */
		public ListChangeEvent(final List<T> added, final List<T> removed, final List<T> changed) {
			this.added = added;
			this.removed = removed;
			this.changed = changed;
		}
	}

}
