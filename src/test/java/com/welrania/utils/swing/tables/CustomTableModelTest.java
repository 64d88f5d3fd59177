/*
 * Checks CustomTableModel's chained setters: column classes, editable flags and names apply to the
 * leading columns in order. Later columns fall back to Object, and giving more names than there
 * are columns adds columns.
 */
package com.welrania.utils.swing.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomTableModelTest {

	@Test
	void chainedSettingsGiveColumnClassesNamesAndEditableColumns() {
		CustomTableModel model = new CustomTableModel(2, 3).columnClasses(Boolean.class, Double.class)
				.editableColumns(true, false).columnNames("Show", "Value", "Name");
		assertEquals(Boolean.class, model.getColumnClass(0));
		assertEquals(Double.class, model.getColumnClass(1));
		// No class was given for the third column, so it reports Object.
		assertEquals(Object.class, model.getColumnClass(2));
		assertEquals("Value", model.getColumnName(1));
		assertTrue(model.isCellEditable(0, 0));
		assertFalse(model.isCellEditable(0, 1));
		// columns beyond the given flags are not editable
		assertFalse(model.isCellEditable(0, 2));

		model.addRow(new Object[] { true, 1.5, "x" });
		// The constructor made two empty rows, so the added row is row 2.
		assertEquals(3, model.getRowCount());
		assertEquals(1.5, model.getValueAt(2, 1));

		// Without editableColumns every cell is editable; makeReadOnly overrides flags set before
		// it.
		assertTrue(new CustomTableModel(1, 2).isCellEditable(0, 1));
		assertFalse(new CustomTableModel(1, 2).editableColumns(true, true).makeReadOnly().isCellEditable(0, 0));
	}

	@Test
	void namesNameTheFirstColumnsAndAddMissingOnes() {
		// The model starts with no columns; the two names add two columns and keep its one row.
		CustomTableModel model = new CustomTableModel(1, 0).columnNames("A", "B");
		assertEquals(2, model.getColumnCount());
		assertEquals(1, model.getRowCount());
		// fewer names than columns keep the columns
		assertEquals(2, new CustomTableModel(0, 2).columnNames("Color").getColumnCount());
	}
}
