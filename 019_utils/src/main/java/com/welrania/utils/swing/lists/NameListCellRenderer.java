package com.welrania.utils.swing.lists;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows the items of a list or combo box as the names a function gives for them.
 *
 * @param <T> the items
 */
public class NameListCellRenderer<T> extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	private final Function<T, String> nameGetter;

	public NameListCellRenderer(final Function<T, String> nameGetter) {
		this.nameGetter = nameGetter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String name = value == null ? null : this.nameGetter.apply((T) value);
		// an empty text would make the combo box's empty selection collapse to no height
		return super.getListCellRendererComponent(list, name == null || name.isEmpty() ? " " : name, index, isSelected,
				cellHasFocus);
	}
}
