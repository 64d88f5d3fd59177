package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.via.mapping.option.Option;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Shows an {@link Option} with its icon and name, in lists and combo boxes as well as in table
 * cells. Any other value is shown as text; null as an empty cell.
 */
public class OptionRenderer<E> implements ListCellRenderer<Option<E>>, TableCellRenderer {

	/**
	 * One delegate per kind of view, each reused for every cell it paints, so show must set both
	 * icon and text on every call.
	 */
	private final DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();
	private final DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends Option<E>> list, Option<E> value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// DefaultListCellRenderer is itself a JLabel and returns itself, so this cast holds.
		JLabel label = (JLabel) listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		show(label, value);
		return label;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// Table cells are untyped, so value may be any Object; show sorts out Options from the
		// rest.
		JLabel label = (JLabel) tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		show(label, value);
		return label;
	}

	private static void show(JLabel label, Object value) {
		if (value instanceof Option) {
			Option<?> option = (Option<?>) value;
			label.setIcon(option.getIcon());
			label.setText(option.getName());
		} else {
			// The label is reused for every cell, so the icon is cleared here, or the last
			// Option's icon would show beside plain text.
			label.setIcon(null);
			label.setText(value == null ? "" : value.toString());
		}
	}
}
