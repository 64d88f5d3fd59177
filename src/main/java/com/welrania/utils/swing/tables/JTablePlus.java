package com.welrania.utils.swing.tables;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A table that can select the whole text of a cell when editing starts, so that typing
 * replaces the value.
 */
public class JTablePlus extends JTable {
	private static final long serialVersionUID = 1L;

	private boolean selectAllForEdit = false;

	public JTablePlus() {
		super();
	}

	public JTablePlus(final TableModel model) {
		super(model);
	}

	/**
	 * @return this table
	 */
	public JTablePlus setSelectAllForEdit(final boolean selectAllForEdit) {
		this.selectAllForEdit = selectAllForEdit;
		return this;
	}

	@Override
	public boolean editCellAt(final int row, final int column, final EventObject e) {
		// False when the cell is not editable or the editor refused the event; then nothing is
		// selected.
		boolean editing = super.editCellAt(row, column, e);
		if (editing && this.selectAllForEdit) {
			final Component editor = getEditorComponent();
			// Only text editors; for others starting the edit is all that happens.
			if (editor instanceof JTextComponent) {
				// after the event that started editing has reached the editor
				SwingUtilities.invokeLater(((JTextComponent) editor)::selectAll);
			}
		}
		return editing;
	}
}
