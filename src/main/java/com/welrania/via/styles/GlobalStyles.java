/*
 * Manages per-layer-class style groups keyed by the class's canonical name. System styles are held
 * in memory and captured from the first layer of each class that gets a default applied. User
 * default styles and named global styles live in the preferences' custom data, under the
 * "layerDefaultStyles" and "layerGlobalStyles" groups. applyDefaultStyle prefers a user default
 * over the system snapshot, and the save and use-system methods set or clear that default. Global
 * styles are added as deep copies and removed by name, and each change is broadcast to the
 * registered listeners.
 */
package com.welrania.via.styles;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Configuration;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of all global styles.
 */
public class GlobalStyles {

	/**
	 * In memory only, so system snapshots are rebuilt in each session rather than read from
	 * preferences.
	 */
	private final Configuration systemStyles;
	private final Preferences prefs;

	public GlobalStyles(Preferences prefs) {
		this.systemStyles = new Configuration();
		this.prefs = prefs;
	}

	/**
	 * Creates the preferences group on first use, so callers always receive a group.
	 */
	private Group getDefaultStyles() {
		Group styles = prefs.getCustomData().get("layerDefaultStyles");
		if (styles == null) {
			styles = prefs.getCustomData().addGroup("layerDefaultStyles");
		}
		return styles;
	}

	/**
	 * Creates both the outer group and the per-class group when missing, so the result is never
	 * null.
	 */
	public Group getGlobalStyles(Class<? extends Layer> layerClass) {
		Group styles = prefs.getCustomData().get("layerGlobalStyles");
		if (styles == null) {
			styles = prefs.getCustomData().addGroup("layerGlobalStyles");
		}
		String name = layerClass.getCanonicalName();
		Group globals = styles.get(name);
		if (globals == null) {
			globals = styles.addGroup(name);
		}
		return globals;
	}

	/**
	 * The system snapshot is saved from this layer before any default is loaded. It therefore
	 * records the style the first layer of this class had when this was first called.
	 */
	public void applyDefaultStyle(StylesLayer layer) {
		String name = layer.getClass().getCanonicalName();
		Group systemStyle = systemStyles.get(name);
		if (systemStyle == null) {
			systemStyle = systemStyles.addGroup(name);

			layer.saveStyle(systemStyle);
		}

		Group defaultStyle = getDefaultStyles().get(name);
		if (defaultStyle == null) {
			layer.loadStyle(systemStyle);
		} else {
			layer.loadStyle(defaultStyle);
		}

		// Only AbstractLayer instances expose a model to ask for a redraw; other layers are
		// restyled without one.
		if (layer instanceof AbstractLayer) {
			((AbstractLayer) layer).getModel().requestRedraw();
		}
	}

	public void saveCurrentAsDefaultStyle(StylesLayer layer) {
		String name = layer.getClass().getCanonicalName();
		Group defaultStyle = getDefaultStyles().get(name);
		// Clearing an existing default first keeps keys from the previous default from surviving
		// into the new one.
		if (defaultStyle == null) {
			defaultStyle = getDefaultStyles().addGroup(name);
		} else {
			defaultStyle.clear();
		}

		layer.saveStyle(defaultStyle);
	}

	public void useSystemDefaultStyle(Class<? extends StylesLayer> layerClass) {
		String name = layerClass.getCanonicalName();
		// Without a user default, applyDefaultStyle falls back to the in-memory system snapshot.
		getDefaultStyles().remove(name);
	}

	public void addGlobalStyle(Class<? extends Layer> layerClass, Group style) {
		// The stored group is a deep copy, so later edits to the caller's group do not change it.
		// The event carries the copy.
		Group g = getGlobalStyles(layerClass).addGroup(style.name);
		ConfigUtils.deepCopy(style, g);

		fireStylesChangeEvent(g, true, layerClass);
	}

	public void removeGlobalStyle(Class<? extends Layer> layerClass, Group style) {
		getGlobalStyles(layerClass).remove(style.name);

		// Removal is by name, and the event carries the caller's group, not the one that was
		// stored.
		fireStylesChangeEvent(style, false, layerClass);
	}

	/**
	 * Listeners are iterated over a snapshot, so one can add or remove listeners while an event is
	 * being delivered.
	 */
	private final List<GlobalStylesChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	public void addGlobalStylesChangeListener(GlobalStylesChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeGlobalStylesChangeListener(GlobalStylesChangeListener listener) {
		changeListeners.remove(listener);
	}

	private void fireStylesChangeEvent(Group style, boolean added, Class<? extends Layer> layerClass) {
		GlobalStylesEvent e = new GlobalStylesEvent(style, added, layerClass);
		for (GlobalStylesChangeListener l : changeListeners) {
			l.stylesChanged(e);
		}
	}

	public static interface GlobalStylesChangeListener {
		void stylesChanged(GlobalStylesEvent e);
	}

	public static class GlobalStylesEvent {
		public final boolean added;
		public final Group style;
		public final Class<? extends Layer> layerClass;

		public GlobalStylesEvent(Group style, boolean added, Class<? extends Layer> layerClass) {
			this.style = style;
			this.added = added;
			this.layerClass = layerClass;
		}
	}
}
