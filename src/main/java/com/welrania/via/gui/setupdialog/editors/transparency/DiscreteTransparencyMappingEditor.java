/*
 * Edits a mapping from rule strings to transparency values as a two-column table whose rows can be
 * reordered by dragging. setTransparencyMapping loads a DiscreteFloatMapping into rows, and
 * getTransparencyMapping builds a new mapping from the rows in table order; both first stop any
 * running cell edit. The add and remove buttons go through actionPerformed by action command: add
 * inserts a "*" row before the selection or at the end, and remove deletes the selected rows. A
 * settings popup adds rows from values found with the enumerator given to setValueIterator, and
 * copies or pastes mappings through a static clipboard that all instances share.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.floatnumber.DiscreteFloatMappingValuesDialog;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public class DiscreteTransparencyMappingEditor extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final static String ACTION_ADD = "ADD";
	private final static String ACTION_REMOVE = "REMOVE";

	private final JTable table;
	private final JMenu settingsMenu;
	private final JMenuItem attributesMenuItem;
	/**
	 * While null, the "Find Attributes" item does nothing when chosen, and setValueIterator
	 * disables it.
	 */
	private DiscreteValueEnumerator valueEnumerator = null;
	private final JButton settingsButton;
	/**
	 * Static, so a mapping copied in one editor instance can be pasted into any other; it stays
	 * null until the first copy.
	 */
	private static DiscreteFloatMapping clipboard = null;

	DiscreteTransparencyMappingEditor(DiscreteFloatMapping colorRules) {
		setOpaque(false);

		TransparencyRulesEditorTableModel model = new TransparencyRulesEditorTableModel(0, 2);
		this.table = new JTablePlus(model).setSelectAllForEdit(true);
		this.table.setRowHeight(20);
		SwingUtils.enableOutsideClickDeselection(this.table);

		this.table.getColumnModel().getColumn(0).setHeaderValue("Rule");
		this.table.getColumnModel().getColumn(1).setHeaderValue("Transparency");
		this.table.getColumnModel().getColumn(1).setCellRenderer(new TransparencyCellRenderer());
		this.table.getColumnModel().getColumn(1).setCellEditor(new TransparencyCellEditor());

		// The table must already exist here, because setTransparencyMapping reads and fills it.
		setTransparencyMapping(colorRules);

		JScrollPane scrollPane = new JScrollPane(this.table);

		SwingUtils.makeRowsDraggable(this.table);

		this.settingsMenu = new JMenu("Settings");
		this.attributesMenuItem = new JMenuItem("Find Attributes…");
		this.settingsMenu.add(attributesMenuItem);
		this.attributesMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == attributesMenuItem) {
					if (valueEnumerator != null) {
						// The values are read as soon as setVisible returns, and each one becomes
						// a new rule row with transparency 0.
						DiscreteFloatMappingValuesDialog valueFinder = new DiscreteFloatMappingValuesDialog(null,
								valueEnumerator);
						valueFinder.setLocationRelativeTo(DiscreteTransparencyMappingEditor.this);
						valueFinder.setVisible(true);

						for (String value : valueFinder.getValues()) {
							addTransparencyRule(value, 0);
						}
					}
				}
			}
		});

		this.settingsMenu.addSeparator();
		JMenuItem copyTransparencies = new JMenuItem(new CopyTransparenciesAction(this));
		this.settingsMenu.add(copyTransparencies);
		JMenuItem pasteTransparencies = new JMenuItem(new PasteTransparenciesAction(this));
		this.settingsMenu.add(pasteTransparencies);

		JButton addButton = new JIconButton(DefaultViaIcons.PLUS_16);
		addButton.setActionCommand(ACTION_ADD);
		addButton.setToolTipText("Adds a new transparency rule before the selected entry, or at the end of the list when no entry is selected");
		addButton.addActionListener(this);

		JButton removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
		removeButton.setActionCommand(ACTION_REMOVE);
		removeButton.setToolTipText("Deletes the currently selected transparency rule(s)");
		removeButton.addActionListener(this);

		this.settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		this.settingsButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Any mouse click on the gear button opens the menu's popup, offset by -1 and 15
				// pixels from the button.
				DiscreteTransparencyMappingEditor.this.settingsMenu.getPopupMenu().show(settingsButton, -1, 15);
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout
			.setHorizontalGroup(groupLayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addGroup(
					groupLayout
						.createSequentialGroup()
						.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)));
		groupLayout.setVerticalGroup(groupLayout
			.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(
				groupLayout
					.createSequentialGroup()
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(
						groupLayout
							.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(this.settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
							.addGroup(
								groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
									.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
									.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)))));

		setLayout(groupLayout);
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, and then the row is appended; otherwise
	 * it is inserted at the selected index, pushing that row down. The parameter is a double, so
	 * the cell always holds a Double, which is the type getTransparencyMapping casts to. Callers
	 * that pass the int 0 are widened to 0.0.
	 */
	private void addTransparencyRule(String rule, double transparency) {
		int r = this.table.getSelectedRow();
		DefaultTableModel model = (DefaultTableModel) this.table.getModel();
		if (r == -1) {
			model.addRow(new Object[] {rule, transparency});
		} else {
			model.insertRow(r, new Object[] {rule, transparency});
		}
	}

	/**
	 * Stopping the editor first commits a value that is still being typed, so it is included in
	 * the result. Each rule cell is cast to String and each value cell to Double, in row order
	 * from top to bottom.
	 */
	DiscreteFloatMapping getTransparencyMapping() {
		if (this.table.getCellEditor() != null) {
			this.table.getCellEditor().stopCellEditing();
		}

		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		for (int i = 0, rowCount = this.table.getRowCount(); i < rowCount; i++) {
			String rule = (String) this.table.getValueAt(i, 0);
			Double transparency = (Double) this.table.getValueAt(i, 1);
			// The Double from the table is narrowed to a float for the mapping.
			mapping.addMapping(rule, transparency.floatValue());
		}
		return mapping;
	}

	/**
	 * The table is emptied, then resized to one blank row per entry, and then filled by index in
	 * the order getMappings yields. For example, a three-entry mapping gives rows 0, 1 and 2.
	 * Stopping the editor first keeps an open edit from being written into the new rows.
	 */
	void setTransparencyMapping(DiscreteFloatMapping mapping) {
		if (this.table.getCellEditor() != null) {
			this.table.getCellEditor().stopCellEditing();
		}
		((DefaultTableModel) this.table.getModel()).setRowCount(0);
		((DefaultTableModel) this.table.getModel()).setRowCount(mapping.size());
		int i = 0;
		for (DiscreteFloatMapping.Entry e : mapping.getMappings()) {
			this.table.setValueAt(e.key, i, 0);
			// The float is widened to double so the cell holds a Double, matching the cast in
			// getTransparencyMapping.
			this.table.setValueAt((double) e.value, i, 1);
			i++;
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (ACTION_ADD.equals(e.getActionCommand())) {
			addTransparencyRule("*", 0);
		} else if (ACTION_REMOVE.equals(e.getActionCommand())) {
			// getSelectedRows gives ascending indices, and each removal moves later rows up by
			// one, so every index is reduced by the number already removed. For example, with {1,
			// 3, 4} selected, the rows removed are 1, then 3-1=2, then 4-2=2.
			int[] rows = this.table.getSelectedRows();
			DefaultTableModel model = (DefaultTableModel) this.table.getModel();
			int shift = 0;
			for (int r : rows) {
				model.removeRow(r - shift);
				shift++;
			}
		}
	}

	/**
	 * Stores the enumerator and enables the "Find Attributes" item only when it is not null.
	 */
	public void setValueIterator(DiscreteValueEnumerator valueEnumerator) {
		this.valueEnumerator = valueEnumerator;
		this.attributesMenuItem.setEnabled(this.valueEnumerator != null);
	}

	private static class TransparencyRulesEditorTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		TransparencyRulesEditorTableModel(int rowCount, int columnCount) {
			super(rowCount, columnCount);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Both the rule column and the transparency column are editable in every row.
			return true;
		}
	}

	/**
	 * Replaces any earlier clipboard content with a fresh DiscreteFloatMapping filled by
	 * DiscreteFloatMapping.copy from the given mapping.
	 */
	static void copyToClipboard(DiscreteFloatMapping mapping) {
		DiscreteFloatMapping cb = new DiscreteFloatMapping();
		DiscreteFloatMapping.copy(mapping, cb);
		clipboard = cb;
	}

	/**
	 * Does nothing until something has been copied; otherwise it copies the clipboard into the
	 * given mapping.
	 */
	static void pasteFromClipboard(DiscreteFloatMapping mapping) {
		if (clipboard == null)
			return;
		DiscreteFloatMapping.copy(clipboard, mapping);
	}

	/**
	 * Menu action that takes the editor's current rows through getTransparencyMapping, which also
	 * commits any open edit, and places them on the shared clipboard.
	 */
	private static class CopyTransparenciesAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final DiscreteTransparencyMappingEditor editor;

		CopyTransparenciesAction(DiscreteTransparencyMappingEditor editor) {
			super("Copy color settings");
			this.editor = editor;
		}

		public void actionPerformed(ActionEvent e) {
			copyToClipboard(editor.getTransparencyMapping());
		}
	}

	private static class PasteTransparenciesAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final DiscreteTransparencyMappingEditor editor;

		PasteTransparenciesAction(DiscreteTransparencyMappingEditor editor) {
			super("Paste color settings");
			this.editor = editor;
		}

		/**
		 * With an empty clipboard nothing is pasted, so the table stays as it is.
		 */
		public void actionPerformed(ActionEvent e) {
			if (clipboard == null)
				return;
			// The clipboard is copied into a new mapping, and that mapping replaces every current
			// row of the table.
			DiscreteFloatMapping colors = new DiscreteFloatMapping();
			pasteFromClipboard(colors);
			editor.setTransparencyMapping(colors);
		}
	}
}
