package com.welrania.utils.swing.lists;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Edits the name of the object in a table cell: the text field shows the name a function gives,
 * and the edited name is handed to a setter together with the object, which stays the cell's
 * value.
 */
public class NameListCellEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long serialVersionUID = 1L;

	private final Function<Object, String> nameGetter;
	private final BiConsumer<String, Object> nameSetter;
	private final JTextField field = new JTextField();
	private Object item = null;

	/**
	 * @param nameGetter gives the name of an object
	 * @param nameSetter learns the new name and the object
	 */
	@SuppressWarnings("unchecked")
	public <T> NameListCellEditor(final Function<T, String> nameGetter, final BiConsumer<String, T> nameSetter) {
		// Unchecked: a cell value of another type fails with ClassCastException when the getter or
		// setter runs.
		this.nameGetter = o -> nameGetter.apply((T) o);
		this.nameSetter = (name, o) -> nameSetter.accept(name, (T) o);
		// Enter in the field ends editing.
		this.field.addActionListener(e -> stopCellEditing());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.item = value;
		this.field.setText(value == null ? "" : this.nameGetter.apply(value));
		return this.field;
	}

	@Override
	public boolean stopCellEditing() {
		// The setter runs on every stop, even if the text is unchanged. A null cell gets no call.
		if (this.item != null) {
			this.nameSetter.accept(this.field.getText(), this.item);
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return this.item;
	}
}
