package com.welrania.utils.swing.lists;

import com.welrania.utils.swing.ParentWidthPanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A list of panels stacked from top to bottom; {@link #getComponent()} is the component to show
 * (e.g. in a scroll pane, whose width it takes).
 */
public class JPanelList {

	private final ParentWidthPanel panel = new ParentWidthPanel();
	private final List<JPanel> items = new ArrayList<>();

	public JPanelList() {
		this.panel.setLayout(new BoxLayout(this.panel, BoxLayout.PAGE_AXIS));
	}

	public JComponent getComponent() {
		return this.panel;
	}

	/** Adds a panel at the end. */
	public void addItem(final JPanel item) {
		addItem(item, this.items.size());
	}

	/** Adds a panel at the index. */
	public void addItem(final JPanel item, final int index) {
		// The list and the panel are kept in the same order. An index outside 0..size throws from
		// the list before the panel changes.
		this.items.add(index, item);
		// Left alignment lines the panels up at the left edge in the BoxLayout.
		item.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.panel.add(item, index);
		changed();
	}

	public void removeItem(final JPanel item) {
		// Only panels held in the list are removed from the component.
		if (this.items.remove(item)) {
			this.panel.remove(item);
			changed();
		}
	}

	public void removeAllItems() {
		this.items.clear();
		this.panel.removeAll();
		changed();
	}

	/** @return the panels, top to bottom */
	public List<JPanel> getItems() {
		return new ArrayList<>(this.items);
	}

	public int getItemCount() {
		return this.items.size();
	}

	private void changed() {
		// Revalidate, then repaint, so both the layout and the view follow the change.
		this.panel.revalidate();
		this.panel.repaint();
	}
}
