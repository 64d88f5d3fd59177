package com.welrania.utils.swing.tables;

import java.util.function.Function;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell's value as the name a function gives for it.
 *
 * @param <T> the values of the cells
 */
public class NameTableCellRenderer<T> extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final Function<T, String> nameGetter;

	public NameTableCellRenderer(final Function<T, String> nameGetter) {
		this.nameGetter = nameGetter;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(Object value) {
		// Null shows as empty text without calling the function; the cast is unchecked, so the
		// column must hold only T values.
		setText(value == null ? "" : this.nameGetter.apply((T) value));
	}
}
