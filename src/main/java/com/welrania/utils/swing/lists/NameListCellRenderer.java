package com.welrania.utils.swing.lists;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows the items of a list or combo box as the names a function gives for them.
 *
 * @param <T> the items
 */
public class NameListCellRenderer<T> implements ListCellRenderer<T> {

	private final DefaultListCellRenderer renderer = new DefaultListCellRenderer();
	private final Function<T, String> nameGetter;

	public NameListCellRenderer(final Function<T, String> nameGetter) {
		this.nameGetter = nameGetter;
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A null value is shown as a blank without calling the getter.
		String name = value == null ? null : this.nameGetter.apply(value);
		// an empty text would make the combo box's empty selection collapse to no height
		return this.renderer.getListCellRendererComponent(list, name == null || name.isEmpty() ? " " : name, index,
				isSelected, cellHasFocus);
	}
}
