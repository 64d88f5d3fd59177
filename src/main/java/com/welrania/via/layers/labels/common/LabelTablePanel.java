/*
 * Shows a label's attributes as a headerless two-column table, with names in column 0 and values
 * in column 1. updateAttributes rebuilds the rows from an attribute list, either with defaults or
 * with one label's values, and getLabelValues reads them back as a name-to-value map. The
 * fixed-row accessors assume rows 0, 1 and 2 hold X, Y and the label text. Column 1 picks a
 * numeric or text editor for each cell from the type of the value stored there.
 */
package com.welrania.via.layers.labels.common;

import com.welrania.via.layers.labels.attributes.DiscreteLabelAttribute;
import com.welrania.via.layers.labels.attributes.LabelAttribute;
import com.welrania.via.layers.labels.attributes.NumericLabelAttribute;
import com.welrania.via.layers.labels.data.Label;

import java.awt.Component;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

public class LabelTablePanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private final JTable table;
	private final NumericTableCellEditor numericEditor = new NumericTableCellEditor();
	private final DefaultCellEditor discreteEditor = new DefaultCellEditor(new JTextField());
	private boolean isEditable = true;

	public LabelTablePanel() {
		table = createTable();

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(table, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(table, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	public void setFocus() {
		// set focus to the label value field
		table.changeSelection(2, 1, false, false);
		table.requestFocus();
		// Opens an editor on the text cell so typing goes straight into it; this does nothing
		// while the table is not editable.
		table.editCellAt(2, 1);
	}

	public void setValue(final String value) {
		table.setValueAt(value, 2, 1);
	}

	public void setCoordinateX(final double x) {
		table.setValueAt(x, 0, 1);
	}

	public void setCoordinateY(final double y) {
		table.setValueAt(y, 1, 1);
	}

	public String getValue() {
		return (String) table.getValueAt(2, 1);
	}

	/**
	 * These casts need rows 0 and 1 to hold Doubles and row 2 a String, which is how
	 * updateAttributes stores them when the attributes come in that order.
	 */
	public double getCoordinateX() {
		return (Double) table.getValueAt(0, 1);
	}
	
	public double getCoordinateY() {
		return (Double) table.getValueAt(1, 1);
	}
	
	/**
	 * Rows are read in order into a LinkedHashMap; if two attributes share a name, the later value
	 * wins but keeps the first row's position.
	 */
	public Map<String, Object> getLabelValues() {
		final Map<String, Object> map = new LinkedHashMap<>();

		for (int i = 0; i < table.getRowCount(); i++) {
			final String attributeName = (String) table.getValueAt(i, 0);
			final Object value = table.getValueAt(i, 1);

			map.put(attributeName, value);
		}
		return map;
	}

	public void setEditable(final boolean editable) {
		this.isEditable = editable;
	}

	private JTable createTable() {

		final JTable table = new JTable(new DefaultTableModel() {

			private static final long serialVersionUID = 1L;

			public boolean isCellEditable(final int row, final int column) {
				// Only the value column is editable, and only while the flag is true; the flag is
				// read on each edit attempt, so clearing it does not close an editor already open.
				return isEditable && column > 0;
			}
		}) {

			private static final long serialVersionUID = 1L;

			// Change cell editor depending on the type
			public TableCellEditor getCellEditor(final int row, final int column) {
				if (column == 1) {
					// A numeric cell gets the formatted number editor so its value comes back as a
					// number; anything else is edited as plain text.
					if (getValueAt(row, column) instanceof Number) {
						return numericEditor;
					} else {
						return discreteEditor;
					}
				}
				return getDefaultEditor(String.class);
			}
		};

		final DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
		tableModel.setRowCount(0);
		tableModel.setColumnCount(2);

		table.setTableHeader(null);
		table.setOpaque(false);
		table.setRowHeight(table.getRowHeight() + 8);
		table.setShowGrid(false);
		table.getColumnModel().getColumn(0).setPreferredWidth(75);
		table.getColumnModel().getColumn(0).setMaxWidth(150);

		discreteEditor.setClickCountToStart(1);

		return table;
	}

	/**
	 * Commits a cell being edited into the model, so reads such as getLabelValues see the typed
	 * value.
	 */
	public void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	public void updateAttributes(List<? extends LabelAttribute> attributes) {
		final DefaultTableModel tm = (DefaultTableModel) table.getModel();
		// Clears every row first; attributes of neither known kind get no row, so the table can be
		// shorter than the list.
		while (tm.getRowCount() > 0) {
			tm.removeRow(0);
		}
		
		for (final LabelAttribute attribute : attributes) {
			if (attribute instanceof DiscreteLabelAttribute) {
				tm.addRow(new Object[] { attribute.getName(), "" });
			} else if ((attribute instanceof NumericLabelAttribute)) {
				tm.addRow(new Object[] { attribute.getName(), 0.0 });
			}
		}
	}
	
	public void updateAttributes(List<? extends LabelAttribute> attributes, Label label) {
		final DefaultTableModel tm = (DefaultTableModel) table.getModel();
		while (tm.getRowCount() > 0) {
			tm.removeRow(0);
		}
		
		for (final LabelAttribute attribute : attributes) {
			if (attribute instanceof DiscreteLabelAttribute) {
				tm.addRow(new Object[] { attribute.getName(), ((DiscreteLabelAttribute)attribute).getValue(label) });
			} else if ((attribute instanceof NumericLabelAttribute)) {
				// Boxing to Double keeps the cell a Number, so the numeric editor is chosen.
				tm.addRow(new Object[] { attribute.getName(), Double.valueOf(((NumericLabelAttribute)attribute).getValue(label)) });
			}
		}
	}

	/**
	 * JFormattedTextField table cell editor
	 */
	private static class NumericTableCellEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;

		private final JFormattedTextField numberField;

		public NumericTableCellEditor() {
			numberField = new JFormattedTextField();
			numberField.setColumns(10);
		}

		@Override
		public Object getCellEditorValue() {
			try {
				// If the text does not parse, commitEdit throws and the field keeps its last valid
				// value, which is returned instead.
				numberField.commitEdit();
			} catch (ParseException e) {
			}

			return numberField.getValue();
		}

		@Override
		public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
			// Loads the cell's number into the shared field; the first Number set also gives the
			// field a number formatter.
			numberField.setValue(value);
			return numberField;
		}
	}
}
