/*
 * Holds every added item in its own list and acts as FilterComboBox's option matcher: each edit
 * calls findItems with the typed text, which keeps the items whose string form contains it,
 * ignoring case.
 */
package com.welrania.utils.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An editable combo box whose list shows the added items that contain the text typed so far
 * (ignoring case).
 */
public class AutoSuggest extends FilterComboBox<Object> {
	private static final long serialVersionUID = 1L;

	private final List<Object> items = new ArrayList<>();

	public AutoSuggest() {
		super();
		setOptionMatcher(this::findItems);
	}

	private List<Object> findItems(String text) {
		String lcText = text.toLowerCase(Locale.ROOT);
		List<Object> found = new ArrayList<>();
		for (Object item : this.items) {
			if (matches(item, lcText)) {
				found.add(item);
			}
		}
		return found;
	}

	private static boolean matches(Object item, String lcText) {
		return String.valueOf(item).toLowerCase(Locale.ROOT).contains(lcText);
	}

	@Override
	public void addItem(final Object item) {
		this.items.add(item);
		// An empty filter matches every item, so the item joins the list directly; otherwise it is
		// shown only if it matches the current filter, or else it waits for the next refill.
		if (getFilterText().isEmpty()) {
			super.addItem(item);
		} else if (matches(item, getFilterText().toLowerCase(Locale.ROOT))) {
			addOption(item);
		}
	}

	@Override
	public void removeAllItems() {
		this.items.clear();
		super.removeAllItems();
	}
}
