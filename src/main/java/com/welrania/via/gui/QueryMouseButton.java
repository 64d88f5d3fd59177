/*
 * Pairs a QueryMouseListener with the control that activates it: either a JButton or a
 * ViaToolbarItem, depending on the constructor used. Listener, click and selection calls are
 * forwarded to whichever control is present. The unused control field is null.
 */
package com.welrania.via.gui;

import java.awt.event.ActionListener;

import javax.swing.JButton;

public final class QueryMouseButton {

	private final QueryMouseListener mouseListener;
	private final JButton button;

	private final ViaToolbarItem toolbarItem;

	public QueryMouseButton(final QueryMouseListener mouseListener,
			final JButton button) {
		this.mouseListener = mouseListener;
		this.button = button;
		this.toolbarItem = null;
	}

	public QueryMouseButton(final QueryMouseListener mouseListener,
			final ViaToolbarItem item) {
		this.mouseListener = mouseListener;
		this.button = null;
		this.toolbarItem = item;
	}

	public QueryMouseListener getMouseListener() {
		return this.mouseListener;
	}

	/**
	 * Both fields are checked separately, so the listener reaches every control that is non-null.
	 */
	public void addActionListener(final ActionListener listener) {
		if (this.button != null) {
			this.button.addActionListener(listener);
		}
		if (this.toolbarItem != null) {
			this.toolbarItem.addActionListener(listener);
		}
	}

	public void removeActionListener(final ActionListener listener) {
		if (this.button != null) {
			this.button.removeActionListener(listener);
		}
		if (this.toolbarItem != null) {
			this.toolbarItem.removeActionListener(listener);
		}
	}

	/**
	 * On a toolbar item, a click becomes select(). When both fields are null, nothing happens.
	 */
	public void doClick() {
		if (this.button != null) {
			this.button.doClick();
		} else if (this.toolbarItem != null) {
			this.toolbarItem.select();
		}
	}

	public void setSelected(final boolean selected) {
		if (this.button != null) {
			this.button.setSelected(selected);
		} else if (this.toolbarItem != null) {
			this.toolbarItem.setSelected(selected);
		}
	}
}
