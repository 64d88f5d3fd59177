/*
 * Edits a DiscreteOptionMapping as a two-column table of rule text and option. setOptionMapping
 * rebuilds the table from a mapping, and getOptionMapping builds a new mapping from the rows. New
 * rules get the first option in the list given at construction. The add button inserts a "*" rule,
 * and once a value enumerator is set, the Settings popup can add one rule for each value picked in
 * a value finder dialog. Copy and paste go through the static clipboard field, and each transfer
 * fills a new mapping with DiscreteOptionMapping.copy.
 */
package com.welrania.via.gui.setupdialog.editors.option;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.floatnumber.DiscreteFloatMappingValuesDialog;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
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
 * Edits an ordered list of rule/option pairs; the table row order (rows can be dragged) becomes
 * the order of the rules in the returned {@link DiscreteOptionMapping}, where the first matching
 * rule wins.
 */
public class DiscreteOptionMappingEditor<E> extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private static final String ACTION_ADD = "ADD";
	private static final String ACTION_REMOVE = "REMOVE";

	/**
	 * Shared by all editors, so a mapping copied in one can be pasted into another; it holds its
	 * own copy.
	 */
	@SuppressWarnings("rawtypes")
	private static DiscreteOptionMapping clipboard = null;

	private final JTable table;
	private final JMenu settingsMenu;
	/** Disabled until setValueEnumerator supplies the values to choose from. */
	private final JMenuItem attributesMenuItem;
	private DiscreteValueEnumerator valueEnumerator = null;
	private final Option<E> defaultOption;

	DiscreteOptionMappingEditor(List<Option<E>> options, DiscreteOptionMapping<E> mapping, final String optionType) {
		super();
		// With no options the default is null, so added rules start with an empty option cell,
		// which OptionRenderer draws as blank text.
		defaultOption = options.isEmpty() ? null : options.get(0);

		table = new JTablePlus(new DefaultTableModel(0, 2) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell, rule text and option alike, can be edited in place.
				return true;
			}
		}).setSelectAllForEdit(true);
		SwingUtils.enableOutsideClickDeselection(table);
		table.getColumnModel().getColumn(0).setHeaderValue("Rule");
		table.getColumnModel().getColumn(1).setHeaderValue(optionType);
		table.getColumnModel().getColumn(1).setCellRenderer(new OptionRenderer<E>());
		// Column 1 holds Option objects, which getOptionMapping casts back to Option.
		table.getColumnModel().getColumn(1).setCellEditor(new OptionEditor<E>(options));
		setOptionMapping(mapping);
		JScrollPane scrollPane = new JScrollPane(table);
		SwingUtils.makeRowsDraggable(table);

		settingsMenu = new JMenu("Settings");
		attributesMenuItem = new JMenuItem("Find Attributes…");
		attributesMenuItem.setEnabled(false);
		settingsMenu.add(attributesMenuItem);
		attributesMenuItem.addActionListener(e -> {
			// Guards against a null enumerator; setValueEnumerator also disables the item in that
			// case.
			if (valueEnumerator != null) {
				// The dialog gets no owner and is placed relative to this editor.
				DiscreteFloatMappingValuesDialog valueFinder = new DiscreteFloatMappingValuesDialog(null, valueEnumerator);
				valueFinder.setLocationRelativeTo(DiscreteOptionMappingEditor.this);
				// modal: the chosen values can be read when it returns
				valueFinder.setVisible(true);
				// Each chosen value becomes a rule of its own with the default option, placed
				// where addRule places it.
				for (String value : valueFinder.getValues()) {
					addRule(value);
				}
			}
		});
		settingsMenu.addSeparator();
		settingsMenu.add(new JMenuItem(new CopyMappingAction(this)));
		settingsMenu.add(new JMenuItem(new PasteMappingAction(this)));

		JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
		addButton.setActionCommand(ACTION_ADD);
		addButton.setToolTipText("Adds a new rule before the selected entry, or at the end of the list when no entry is selected");
		addButton.addActionListener(this);

		JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
		removeButton.setActionCommand(ACTION_REMOVE);
		removeButton.setToolTipText("Deletes the currently selected rule(s)");
		removeButton.addActionListener(this);

		final JButton btnSettings = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The offsets put the popup 1 pixel left of the button's left edge and 15 pixels
				// down from its top.
				settingsMenu.getPopupMenu().show(btnSettings, -1, 15);
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		// The scroll pane spans the full width; the buttons sit in a row beneath it, and a gap of
		// at least 173 after them takes the rest.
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

	/** Inserts a rule with the default option before the selected row, or appends it. */
	private void addRule(String rule) {
		// getSelectedRow gives the first selected row, or -1 when none is selected, in which case
		// the rule is appended.
		int r = table.getSelectedRow();
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		if (r == -1) {
			model.addRow(new Object[] { rule, defaultOption });
		} else {
			model.insertRow(r, new Object[] { rule, defaultOption });
		}
	}

	@SuppressWarnings("unchecked")
	DiscreteOptionMapping<E> getOptionMapping() {
		// Commits an edit still in progress, so a rule being typed is included.
		if (table.getCellEditor() != null) {
			table.getCellEditor().stopCellEditing();
		}
		DiscreteOptionMapping<E> mapping = new DiscreteOptionMapping<>();
		for (int i = 0; i < table.getRowCount(); ++i) {
			Object rule = table.getValueAt(i, 0);
			// A row whose rule cell is null is skipped, while a row with a null option is still
			// added.
			if (rule != null) {
				// Rows are read from top to bottom, so the first row becomes the first rule.
				mapping.addMapping(rule.toString(), (Option<E>) table.getValueAt(i, 1));
			}
		}
		return mapping;
	}

	void setOptionMapping(DiscreteOptionMapping<E> mapping) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		// Clears every row first, so the table holds exactly the mapping's entries, in their
		// order.
		model.setRowCount(0);
		for (DiscreteOptionMapping.Entry<E> e : mapping.getMappings()) {
			model.addRow(new Object[] { e.key, e.value });
		}
	}

	public void setValueEnumerator(DiscreteValueEnumerator valueEnumerator) {
		this.valueEnumerator = valueEnumerator;
		attributesMenuItem.setEnabled(valueEnumerator != null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (ACTION_ADD.equals(e.getActionCommand())) {
			// New rules start as "*" with the default option.
			addRule("*");
		} else if (ACTION_REMOVE.equals(e.getActionCommand())) {
			// getSelectedRows is ascending; each removal moves the later rows up by one.
			int[] rows = table.getSelectedRows();
			DefaultTableModel model = (DefaultTableModel) table.getModel();
			int shift = 0;
			for (int r : rows) {
				// Example: for selected rows {1, 3}, row 1 is removed first, which moves old row 3
				// to index 2, and 3 - 1 removes it.
				model.removeRow(r - shift);
				++shift;
			}
		}
	}

	private static class CopyMappingAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final DiscreteOptionMappingEditor<?> editor;

		CopyMappingAction(DiscreteOptionMappingEditor<?> editor) {
			super("Copy mapping");
			this.editor = editor;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void actionPerformed(ActionEvent e) {
			DiscreteOptionMapping cb = new DiscreteOptionMapping();
			// getOptionMapping commits a pending cell edit, so a rule still being typed is copied
			// too.
			DiscreteOptionMapping.copy(editor.getOptionMapping(), cb);
			clipboard = cb;
		}
	}

	private static class PasteMappingAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final DiscreteOptionMappingEditor<?> editor;

		PasteMappingAction(DiscreteOptionMappingEditor<?> editor) {
			super("Paste mapping");
			this.editor = editor;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public void actionPerformed(ActionEvent e) {
			// Nothing copied yet: the table stays as it is.
			if (clipboard == null) {
				return;
			}
			// A new mapping is filled from the clipboard on each paste, so editors never share the
			// clipboard's mapping object.
			DiscreteOptionMapping mapping = new DiscreteOptionMapping();
			DiscreteOptionMapping.copy(clipboard, mapping);
			((DiscreteOptionMappingEditor) editor).setOptionMapping(mapping);
		}
	}
}
