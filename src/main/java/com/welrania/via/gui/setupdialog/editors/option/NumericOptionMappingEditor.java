/*
 * Shows a numeric option mapping as a two-column table of value and option, loaded by
 * setOptionMapping and read back by getOptionMapping into a new mapping built from the current
 * rows. The add and remove buttons edit table rows directly through the actionPerformed handler. A
 * gear button opens a settings popup with a histogram dialog, which stays disabled until
 * setValueEnumerator is called, and copy and paste items. Copy and paste go through a static
 * clipboard shared by every instance of this class.
 */
package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.DoubleAndTimeCellEditor;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

/**
 * Manages rules regarding which option to use when visualizing link/road/end type.<br>
 * <br>
 * Maps attribute values to options.<br>
 * Maps sorted by attribute keys (stored as doubles because numeric attributes are always doubles).
 */
public class NumericOptionMappingEditor<E> extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/** The selected options are indexed by their attribute value. */
	private final JTable table;
	/** Settings popup menu */
	private final JMenu settingsMenu;
	private final JMenuItem histogramMenuItem;
	/** Value enumerator (from Attribute), for updating menu items. */
	private NumericValueEnumerator valueEnumerator;
	/** All options. */
	private final List<Option<E>> options;
	/**
	 * First entry of options, or null when the list is empty; used as the option for newly added
	 * rows and handed to the histogram dialog.
	 */
	private final Option<E> defaultOption;

	NumericOptionMappingEditor(List<Option<E>> options, NumericOptionMapping mapping, final String optionType) {
		super();
		this.options = options;
		// TODO replace with stored default
		defaultOption = options.isEmpty() ? null : options.get(0);

		// Both columns are editable; column 0 is typed Double for the value, column 1 holds Option
		// objects, and the names given here are replaced by the header values set below.
		CustomTableModel model = new CustomTableModel(0, 2).columnClasses(new Class[] {Double.class, Object.class}).editableColumns(new boolean[] {true, true}).columnNames(new String[] {"Value", "Number"});
		table = new JTablePlus(model).setSelectAllForEdit(true);
		SwingUtils.enableOutsideClickDeselection(table);

		table.getColumnModel().getColumn(0).setHeaderValue("Value");
		// The option column's header shows the caller's optionType text instead of the model's
		// column name.
		table.getColumnModel().getColumn(1).setHeaderValue(optionType);
		table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
		table.getColumnModel().getColumn(1).setCellRenderer(new OptionRenderer<E>());
		table.getColumnModel().getColumn(0).setCellEditor(new DoubleAndTimeCellEditor());
		table.getColumnModel().getColumn(1).setCellEditor(new OptionEditor<E>(options));
		// Rows are loaded only after the renderers and editors are installed, so the initial
		// mapping is displayed with them.
		setOptionMapping(mapping);
		JScrollPane scrollPane = new JScrollPane(table);

		settingsMenu = new JMenu("Settings");
		histogramMenuItem = new JMenuItem("Histogram…");
		// Stays disabled until setValueEnumerator supplies values; the listener also checks for a
		// null enumerator before opening the dialog.
		histogramMenuItem.setEnabled(false);
		settingsMenu.add(histogramMenuItem);
		histogramMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == histogramMenuItem) {
					if (valueEnumerator != null) {
						// copy table values
						NumericOptionMappingValuesDialog dlg = new NumericOptionMappingValuesDialog<E>(null, getOptionMapping(),
								valueEnumerator, defaultOption);
						dlg.setLocationRelativeTo(NumericOptionMappingEditor.this);
						dlg.setVisible(true);
						// A null result from the dialog leaves the table as it was; a non-null
						// mapping replaces every row.
						NumericOptionMapping newMapping = dlg.getMapping();
						if (newMapping != null) {
							setOptionMapping(newMapping);
						}
					}
				}
			}
		});
		settingsMenu.addSeparator();
		JMenuItem copyColors = new JMenuItem(new CopyMappingAction(this));
		settingsMenu.add(copyColors);
		JMenuItem pasteColors = new JMenuItem(new PasteMappingAction(this));
		settingsMenu.add(pasteColors);

		JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
		addButton.setActionCommand(ACTION_ADD);
		addButton.setToolTipText("Adds a new mapping before the selected entry, or at the end of the list when no entry is selected");
		addButton.addActionListener(this);

		JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
		removeButton.setActionCommand(ACTION_REMOVE);
		removeButton.setToolTipText("Deletes the currently selected mapping");
		removeButton.addActionListener(this);

		/**
		 * Draw a popup from the icon
		 */
		final JButton btnSettings = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup is shown at x -1, y 15 in the button's own coordinates.
				settingsMenu.getPopupMenu().show(btnSettings, -1, 15);
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup().addComponent(addButton, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(173, Short.MAX_VALUE))
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
								.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
		setLayout(groupLayout);
	}

	NumericOptionMapping getOptionMapping() {
		// Commits a cell edit still in progress so a typed but unconfirmed value is part of the
		// rows read below.
		if (table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
		NumericOptionMapping mapping = new NumericOptionMapping();
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; ++i) {
			Object key = table.getValueAt(i, 0);
			Option<?> value = (Option<?>) table.getValueAt(i, 1);
			// Keys arrive as Double from loaded mappings or the cell editor, or as String from
			// rows added with the add button; for example a new row's "0" is parsed to 0.0. A
			// String that is not a number makes parseDouble throw NumberFormatException, and keys
			// of any other type, including null, are skipped.
			if (key instanceof Double) {
				mapping.addMapping((Double) key, value);
			} else if (key instanceof Float) {
				mapping.addMapping(((Float) key).doubleValue(), value);
			} else if (key instanceof String) {
				mapping.addMapping(Double.parseDouble((String) key), value);
			}
		}
		return mapping;
	}

	@SuppressWarnings("unchecked")
	void setOptionMapping(NumericOptionMapping<E> mapping) {
		((DefaultTableModel) table.getModel()).setRowCount(0); // clear the table
		((DefaultTableModel) table.getModel()).setRowCount(mapping.getEntries().size());
		int i = 0;
		for (NumericOptionMapping.Entry<E> e : mapping.getEntries()) {
			table.setValueAt(e.key, i, 0);
			table.setValueAt(e.value, i, 1);
			++i;

		}
	}

	public void setValueEnumerator(NumericValueEnumerator valueEnumerator) {
		this.valueEnumerator = valueEnumerator;
		// Enables the histogram item; the value enumerator is what the histogram dialog reads its
		// values from.
		histogramMenuItem.setEnabled(true);
	}

	private static final String ACTION_ADD = "ADD";
	private static final String ACTION_REMOVE = "REMOVE";

	public void actionPerformed(ActionEvent e) {
		if (ACTION_ADD.equals(e.getActionCommand())) {
			// -1 means no row is selected, so the new row is appended; otherwise it is inserted at
			// the selected index, pushing the selected row down by one.
			int r = table.getSelectedRow();
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			if (r == -1) {
				// The key is the String "0" rather than a Double; getOptionMapping parses it.
				model.addRow(new Object[] {"0", defaultOption});
			} else {
				model.insertRow(r, new Object[] {"0", defaultOption});
			}
		} else if (ACTION_REMOVE.equals(e.getActionCommand())) {
			int[] rows = table.getSelectedRows();
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			// adjust number of deleted rows if multiple rows are selected
			int shift = 0;
			for (int r : rows) {
				model.removeRow(r - shift);
				++shift;
			}
		}
	}

	/**
	 * Static, so a mapping copied in one editor can be pasted into any other; null until the first
	 * copy.
	 */
	private static NumericOptionMapping clipboard = null;

	/**
	 * Copies the given mapping to a private clipboard field.
	 */
	static void copyToClipboard(NumericOptionMapping mapping) {
		// The argument is copied into a new mapping, so the clipboard holds its own object rather
		// than the caller's.
		NumericOptionMapping cb = new NumericOptionMapping();
		NumericOptionMapping.copy(mapping, cb);
		clipboard = cb;
	}

	/**
	 * Pastes the mapping of the clipboard into the given mapping.
	 */
	static void pasteFromClipboard(NumericOptionMapping mapping) {
		// Nothing has been copied yet, so the target mapping is left unchanged.
		if (clipboard == null) {
			return;
		}
		NumericOptionMapping.copy(clipboard, mapping);
	}

	/**
	 * Menu item for copying.
	 */
	private static class CopyMappingAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final NumericOptionMappingEditor editor;

		CopyMappingAction(NumericOptionMappingEditor editor) {
			super("Copy mapping");
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e) {
			// getOptionMapping commits any active edit first, so the copy reflects exactly what
			// the table shows.
			copyToClipboard(editor.getOptionMapping());
		}
	}

	/**
	 * Menu item for pasting.
	 */
	private static class PasteMappingAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final NumericOptionMappingEditor editor;

		PasteMappingAction(NumericOptionMappingEditor editor) {
			super("Paste mapping");
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e) {
			// With an empty clipboard nothing is pasted, so the table stays as it is.
			if (clipboard == null) {
				return;
			}
			// The clipboard is pasted into a fresh mapping, which then replaces all rows of the
			// table rather than merging with them.
			NumericOptionMapping mapping = new NumericOptionMapping();
			pasteFromClipboard(mapping);
			editor.setOptionMapping(mapping);
		}
	}
}
