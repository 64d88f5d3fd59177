package com.welrania.utils.swing.tables;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * A {@link DefaultTableModel} whose column classes, column names and editable columns are set
 * in a chain, e.g. <code>new CustomTableModel(0, 2).columnNames("Id", "Value").makeReadOnly()</code>.
 * Without settings, all columns are of class Object and editable.
 */
public class CustomTableModel extends DefaultTableModel {
	private static final long serialVersionUID = 1L;

	private Class<?>[] columnClasses = null;
	private boolean[] editableColumns = null;
	private boolean readOnly = false;

	public CustomTableModel(final int rowCount, final int columnCount) {
		super(rowCount, columnCount);
	}

	/**
	 * Sets the classes of the first columns; further columns are of class Object.
	 */
	public CustomTableModel columnClasses(final Class<?>... classes) {
		// Copied, so later changes to the caller's array do not reach the model.
		this.columnClasses = classes.clone();
		return this;
	}

	/**
	 * Names the first columns; the model keeps the columns it has and gets more if there are more
	 * names.
	 */
	public CustomTableModel columnNames(final String... names) {
		// Padded with null to the column count: 2 names for 4 columns keep 4, the last two with
		// the default letter names; 5 names give 5 columns.
		setColumnIdentifiers(Arrays.copyOf(names, Math.max(names.length, getColumnCount())));
		return this;
	}

	/**
	 * Sets which of the first columns are editable; further columns are not.
	 */
	public CustomTableModel editableColumns(final boolean... editable) {
		this.editableColumns = editable.clone();
		return this;
	}

	/** Makes no cell editable, whatever {@link #editableColumns} says. */
	public CustomTableModel makeReadOnly() {
		this.readOnly = true;
		return this;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// A null entry, or an index past the array, gives Object.
		if (this.columnClasses != null && columnIndex < this.columnClasses.length && this.columnClasses[columnIndex] != null) {
			return this.columnClasses[columnIndex];
		}
		return Object.class;
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		if (this.readOnly) {
			return false;
		}
		if (this.editableColumns == null) {
			return true;
		}
		// Columns past the array are not editable; the row never matters.
		return column < this.editableColumns.length && this.editableColumns[column];
	}
}
