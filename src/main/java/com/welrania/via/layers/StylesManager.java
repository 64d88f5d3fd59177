package com.welrania.via.layers;

import com.welrania.via.io.config.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the named styles of the document for one layer class, in the order they were added. There
 * is one manager per layer class, shared by all layers of that class, so a style saved from one
 * layer is offered for every layer of the class.
 */
public class StylesManager {

	/**
	 * A concurrent map, so two threads asking for the same class get the same manager from
	 * computeIfAbsent. Managers are never removed.
	 */
	private static final Map<Class<?>, StylesManager> managers = new ConcurrentHashMap<>();

	private final List<Group> styles = new CopyOnWriteArrayList<>();

	/**
	 * Copy-on-write so listeners may add or remove themselves while an event is being dispatched.
	 */
	private final List<StylesChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	private StylesManager() {
	}

	/**
	 * Returns the manager for the given layer class, creating it on first use.
	 */
	public static StylesManager getStyleManager(Class<?> layerClass) {
		return managers.computeIfAbsent(layerClass, c -> new StylesManager());
	}

	/**
	 * Returns the styles in the order they were added; the list cannot be changed.
	 */
	public List<Group> getStyles() {
		// The copy is a snapshot, so later adds and removals do not show in it.
		return Collections.unmodifiableList(new ArrayList<>(styles));
	}

	/**
	 * Returns the first style with the given name, or null if there is none.
	 */
	public Group get(String name) {
		// add does not check names, so duplicates can exist, and the later ones are never returned
		// here.
		for (Group g : styles) {
			if (g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Creates an empty style with the given name and appends it.
	 */
	public Group add(String name) {
		Group style = new Group(name);
		add(style);
		return style;
	}

	/**
	 * Appends the given style; listeners receive its position in the list.
	 */
	public void add(Group style) {
		styles.add(style);
		// The position is read after appending, so for a single caller it is the new last index.
		fireStylesChangeEvent(style, true, styles.size() - 1);
	}

	/**
	 * Removes the given style instance; a style that is not held is ignored.
	 */
	public void remove(Group style) {
		for (int i = 0; i < styles.size(); i++) {
			// Matches by identity, so an equal but different Group is not removed.
			if (styles.get(i) == style) {
				styles.remove(i);
				fireStylesChangeEvent(style, false, i);
				return;
			}
		}
	}

	/**
	 * Removes all styles, last first, with one event for each so listeners stay in step.
	 */
	public void clear() {
		// Going backwards, each removed style is the current last one, so its reported index is
		// still valid when a listener sees it.
		for (int i = styles.size() - 1; i >= 0; i--) {
			Group style = styles.remove(i);
			fireStylesChangeEvent(style, false, i);
		}
	}

	public void addStylesChangeListener(StylesChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeStylesChangeListener(StylesChangeListener listener) {
		changeListeners.remove(listener);
	}

	private void fireStylesChangeEvent(Group style, boolean added, int position) {
		StylesEvent e = new StylesEvent(style, added, position);
		for (StylesChangeListener l : changeListeners) {
			l.stylesChanged(e);
		}
	}

	public static interface StylesChangeListener {
		void stylesChanged(StylesEvent e);
	}

	/**
	 * A style was added or removed; position is its index in the list of styles, for a removal
	 * the index it had before.
	 */
	public static class StylesEvent {
		public final Group style;
		public final boolean added;
		public final int position;

		public StylesEvent(Group style, boolean added, int position) {
			this.style = style;
			this.added = added;
			this.position = position;
		}
	}

}
