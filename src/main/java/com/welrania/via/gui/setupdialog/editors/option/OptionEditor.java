/*
 * Edits a table cell by choosing one of a fixed list of options from a combo box drawn by
 * OptionRenderer. Editing starts by selecting the cell's current value and ends by returning the
 * selected option as the cell value.
 */
package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.via.mapping.option.Option;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

public class OptionEditor<E> extends DefaultCellEditor {

    private static final long serialVersionUID = 1L;
    private final JComboBox<Option<E>> component;

    public OptionEditor(final List<Option<E>> options) {
        super(new JComboBox<Option<E>>());
        this.component = (JComboBox<Option<E>>)getComponent();
        for (final Option<E> o : options) {
            component.addItem(o);
        }
        component.setRenderer(new OptionRenderer<E>());
    }

    @Override
    public Object getCellEditorValue() {
        return component.getSelectedItem();
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
        // If the value is not one of the listed options, a non-editable JComboBox keeps its
        // previous selection.
        component.setSelectedItem(value);
        return component;
    }
}
