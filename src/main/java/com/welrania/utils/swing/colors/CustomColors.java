package com.welrania.utils.swing.colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The colours the user keeps for reuse; colour choosers offer them next to their palette.
 */
public class CustomColors {

	/** One kept colour; it can be changed in place. */
	public static class ColorEntry {
		/**
		 * Mutable. Menus read the entries each time they open, so a change shows the next time.
		 */
		private Color color;

		ColorEntry(final Color color) {
			this.color = color;
		}

		public Color getColor() {
			return this.color;
		}

		public void change(final Color color) {
			this.color = color;
		}
	}

	private final List<ColorEntry> entries = new ArrayList<>();

	/**
	 * Keeps a colour at the end of the list.
	 *
	 * @return the entry holding it
	 */
	public synchronized ColorEntry add(final Color color) {
		ColorEntry entry = new ColorEntry(color);
		this.entries.add(entry);
		return entry;
	}

	public synchronized void remove(final ColorEntry entry) {
		// ColorEntry does not override equals, so only this very entry is removed.
		this.entries.remove(entry);
	}

	/** @return the entries in the order they were added */
	synchronized List<ColorEntry> getEntries() {
		// A snapshot, so callers iterate it outside the lock.
		return Collections.unmodifiableList(new ArrayList<>(this.entries));
	}
}
