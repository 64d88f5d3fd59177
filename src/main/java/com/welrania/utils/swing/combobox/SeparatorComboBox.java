package com.welrania.utils.swing.combobox;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

/**
 * A combo box that can hold separators between its items. A separator counts as an item (at
 * its index) but is of no item class, is drawn as a line and cannot be selected.
 *
 * @param <E> the items
 */
public class SeparatorComboBox<E> extends JComboBox<E> {
	private static final long serialVersionUID = 1L;

	/** The item standing for a separator. */
	private static final class Separator {
		@Override
		public String toString() {
			return "";
		}
	}

	private static final Separator SEPARATOR = new Separator();

	public SeparatorComboBox() {
		super();
		super.setRenderer(new SeparatorRenderer(getRenderer()));
	}

	/** Adds a separator after the last item. */
	@SuppressWarnings("unchecked")
	public void addSeparator() {
		addItem((E) SEPARATOR);
	}

	@Override
	public void setRenderer(final ListCellRenderer<? super E> renderer) {
		super.setRenderer(renderer instanceof SeparatorRenderer ? renderer : new SeparatorRenderer(renderer));
	}

	@Override
	public void setSelectedItem(final Object item) {
		if (!(item instanceof Separator)) {
			super.setSelectedItem(item);
		}
	}

	/**
	 * An index on a separator (as the arrow keys step onto one) moves on past it in the direction
	 * of the step; the selection stays if no item lies beyond.
	 */
	@Override
	public void setSelectedIndex(final int index) {
		int step = index < getSelectedIndex() ? -1 : 1;
		int i = index;
		while (i >= 0 && i < getItemCount() && getItemAt(i) instanceof Separator) {
			i += step;
		}
		if (i == index || i >= 0 && i < getItemCount()) {
			super.setSelectedIndex(i);
		}
	}

	private static class SeparatorRenderer implements ListCellRenderer<Object> {
		private final ListCellRenderer<Object> delegate;
		private final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);

		@SuppressWarnings("unchecked")
		SeparatorRenderer(ListCellRenderer<?> delegate) {
			this.delegate = (ListCellRenderer<Object>) delegate;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value instanceof Separator) {
				return this.separator;
			}
			return this.delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}
}
