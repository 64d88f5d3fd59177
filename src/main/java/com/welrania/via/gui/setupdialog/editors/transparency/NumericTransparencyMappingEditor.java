/*
 * A Swing panel for editing a mapping from numeric values to transparencies, shown as a two-column
 * table of value and transparency rows with add, remove and gear-menu buttons below it.
 * setTransparencyMapping loads a mapping into the table model, and getTransparencyMapping builds a
 * new mapping from the current rows. The gear menu toggles interpolation and opens a histogram
 * dialog once a value enumerator has been supplied. It also copies and pastes mappings through a
 * static clipboard that every instance of the editor shares.
 */
package com.welrania.via.gui.setupdialog.editors.transparency;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.DecimalFormatRenderer;
import com.welrania.utils.swing.tables.DoubleAndTimeCellEditor;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.gui.setupdialog.editors.NumericPasteModifier;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping.Entry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

public class NumericTransparencyMappingEditor extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

	/**
	 * Shared by all editor instances and null until the first copy. It holds a separate mapping
	 * built by copyToClipboard, not the caller's object.
	 */
	private static NumericFloatMapping clipboard = null;

    private static final String ACTION_ADD = "ADD";
    private static final String ACTION_REMOVE = "REMOVE";

    private final JTable table;
    private JButton addButton;
    private JButton removeButton;
    
    private final JMenu settingsMenu;
	private final JMenuItem histogramMenuItem;
	private final JCheckBoxMenuItem interpolatingMenuItem;

	/**
	 * Set by setValueIterator and null until then; while it is null, the histogram item stays
	 * disabled and its handler does nothing.
	 */
	private NumericValueEnumerator valueEnumerator;

    public NumericTransparencyMappingEditor(NumericFloatMapping mapping){
        setOpaque(true);
        CustomTableModel model = new CustomTableModel(0, 2)
                .columnClasses(Double.class, Double.class)
                .editableColumns(true, true)
                .columnNames("Value", "Transparency");
        table = new JTablePlus(model)
        		.setSelectAllForEdit(true);
        table.setRowHeight(20);
        SwingUtils.enableOutsideClickDeselection(table);

        // Enables pasting into the table, with values adjusted by NumericPasteModifier. The
        // supplier appends a zero-filled row when the table needs another one.
        CopyPasteEnabler.enable(table, false, true, new NumericPasteModifier(), () -> model.addRow(new Object[]{0.0, 0.0}));
        
        table.getColumnModel().getColumn(0).setHeaderValue("Value");
        table.getColumnModel().getColumn(1).setHeaderValue("Transparency");
        // The key column renders with a decimal format, and its editor accepts doubles or times.
        // The transparency column uses its own renderer and editor.
        table.getColumnModel().getColumn(0).setCellRenderer(new DecimalFormatRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new TransparencyCellRenderer());
        table.getColumnModel().getColumn(0).setCellEditor(new DoubleAndTimeCellEditor());
        table.getColumnModel().getColumn(1).setCellEditor(new TransparencyCellEditor());
        JScrollPane scrollPane = new JScrollPane(table);
        
		settingsMenu = new JMenu("Settings");
		interpolatingMenuItem = new JCheckBoxMenuItem("Interpolate between values");
		interpolatingMenuItem.setSelected(mapping.isInterpolating());
		// This must come after interpolatingMenuItem is created, because setTransparencyMapping
		// writes the item's selected state.
		setTransparencyMapping(mapping);
		histogramMenuItem = new JMenuItem("Histogram…");
		// Stays disabled until setValueIterator provides an enumerator to build the histogram
		// from.
		histogramMenuItem.setEnabled(false);
		settingsMenu.add(interpolatingMenuItem);
		settingsMenu.add(histogramMenuItem);
		histogramMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == histogramMenuItem) {
					if (valueEnumerator != null) {
						// The dialog starts from the mapping as currently edited. After it closes,
						// a non-null result from getMapping replaces the table contents, and null
						// leaves them unchanged.
						NumericTransparencyMappingValuesDialog dlg = new NumericTransparencyMappingValuesDialog(
								null, getTransparencyMapping(), valueEnumerator);
						dlg.setLocationRelativeTo(NumericTransparencyMappingEditor.this);
						dlg.setVisible(true);
						NumericFloatMapping newColors = dlg.getMapping();
						if (newColors != null) {
							setTransparencyMapping(newColors);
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
        
        addButton = new JIconButton(DefaultViaIcons.PLUS_16);
        addButton.setActionCommand(ACTION_ADD);
        addButton.setToolTipText("Adds a new transparency entry before the selected entry, or at the end of the list when no entry is selected");
        addButton.addActionListener(this);
        
        removeButton = new JIconButton(DefaultViaIcons.MINUS_16);
        removeButton.setActionCommand(ACTION_REMOVE);
        removeButton.setToolTipText("Deletes the currently selected transparency entry");
        removeButton.addActionListener(this);
        JButton btnSettings = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
        btnSettings.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup is shown on a mouse click at offset (-1, 15) from the button, so it
				// opens just below the icon.
				settingsMenu.getPopupMenu().show(btnSettings, -1, 15);
			}
		});
        
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
        	groupLayout.createParallelGroup(Alignment.LEADING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			.addContainerGap(173, Short.MAX_VALUE))
        		.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
        	groupLayout.createParallelGroup(Alignment.TRAILING)
        		.addGroup(groupLayout.createSequentialGroup()
        			.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 239, Short.MAX_VALUE)
        			.addPreferredGap(ComponentPlacement.RELATED)
        			.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
        				.addComponent(addButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(removeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        				.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        	)
        );
        setLayout(groupLayout);
    }

    public NumericFloatMapping getTransparencyMapping() {
        // Commits a cell that is still being edited, so its typed value reaches the model before
        // the rows are read; otherwise that cell would be read with its old value.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }

        NumericFloatMapping mapping = new NumericFloatMapping();
        mapping.setInterpolating(interpolatingMenuItem.isSelected());
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            Object value = table.getValueAt(i, 0);
            // The transparency column is declared as Double, so its value is unboxed here and
            // narrowed to float for the mapping.
            double transparency = (double) table.getValueAt(i, 1);
            // The key can arrive as Double, Float or String, for example after a paste, and each
            // is converted to double. A String such as "2.5" is parsed to 2.5. A row whose key is
            // null or of another type is skipped.
            if (value instanceof Double) {
                mapping.addMapping((Double) value, (float) transparency);
            } else if (value instanceof Float) {
                mapping.addMapping(((Float) value).doubleValue(), (float) transparency);
            } else if (value instanceof String) {
                mapping.addMapping(Double.parseDouble((String) value), (float) transparency);
            }
        }
        return mapping;
    }

    /**
     * Clearing the rows first and then resizing to the entry count yields exactly one empty row
     * per entry, which the loop then fills in iteration order. The float transparency is widened
     * to double to match the column class.
     */
    public void setTransparencyMapping(NumericFloatMapping mapping) {
        ((DefaultTableModel) table.getModel()).setRowCount(0);
        ((DefaultTableModel) table.getModel()).setRowCount(mapping.getEntries().size());
        int i = 0;
        for (Entry e : mapping.getEntries()) {
            table.setValueAt(e.key, i, 0);
            table.setValueAt((double) e.value, i, 1);
            i++;
        }
        interpolatingMenuItem.setSelected(mapping.isInterpolating());
    }

    /**
     * Turns on the histogram menu item, which stays enabled from then on.
     */
    public void setValueIterator(NumericValueEnumerator enumerator) {
		this.valueEnumerator = enumerator;
		histogramMenuItem.setEnabled(true);   	
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both buttons send their commands here; ACTION_ADD inserts a zero-filled row and
        // ACTION_REMOVE deletes the selected rows.
        if (ACTION_ADD.equals(e.getActionCommand())) {
            int r = table.getSelectedRow();
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            if (r == -1) { // none selected
                model.addRow(new Object[]{ 0.0, 0.0 });
            } else {
                // insertRow places the new row at the selected index, pushing the selected entry
                // down, which matches the button's tooltip.
                model.insertRow(r, new Object[]{ 0.0, 0.0 });
            }
        } else if (ACTION_REMOVE.equals(e.getActionCommand())) {
            int[] rows = table.getSelectedRows();
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            // Each removal moves later rows up by one, so every later index is lowered by the
            // number of rows already removed. With rows 2 and 5 selected, row 2 is removed first,
            // then the old row 5, now at index 4.
            int shift = 0;
            for (int r : rows) {
                model.removeRow(r - shift);
                shift++;
            }
        }
    }

    /**
     * The mapping is copied into a fresh object, so later edits to the caller's mapping do not
     * change the clipboard. Each call replaces the previous clipboard contents.
     */
    public static void copyToClipboard(NumericFloatMapping mapping) {
    	NumericFloatMapping cb = new NumericFloatMapping();
    	NumericFloatMapping.copy(mapping, cb);
        clipboard = cb;
    }

	/**
	 * Copies the clipboard contents into the given mapping and returns without changes when
	 * nothing has been copied yet.
	 */
	public static void pasteFromClipboard(NumericFloatMapping colors) {
    	if (clipboard == null) {
    		return;
    	}
        NumericFloatMapping.copy(clipboard, colors);
    }

    /**
     * Menu action that puts the editor's current table contents, including the interpolation flag,
     * on the shared clipboard.
     */
    private static class CopyMappingAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final NumericTransparencyMappingEditor editor;

        public CopyMappingAction(NumericTransparencyMappingEditor editor) {
            super("Copy transparency settings");
            this.editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Going through getTransparencyMapping commits any open cell edit before the copy is
            // taken.
            copyToClipboard(editor.getTransparencyMapping());
        }
    }
	
	/**
	 * Menu action that replaces the editor's rows and interpolation setting with the shared
	 * clipboard contents.
	 */
	private static class PasteMappingAction extends AbstractAction {
	    
	    private static final long serialVersionUID = 1L;
	    
	    private final NumericTransparencyMappingEditor editor;

	    
	    public PasteMappingAction(NumericTransparencyMappingEditor editor) {
	        super("Paste transparency settings");
	        this.editor = editor;
	    }

	    
	    @Override
	    public void actionPerformed(ActionEvent e) {
			// A fresh mapping is filled and applied; pasting before any copy leaves the editor as
			// it is.
			if (clipboard == null) {
				return;
			}
			NumericFloatMapping colors = new NumericFloatMapping();
			pasteFromClipboard(colors);
			// Loading through setTransparencyMapping replaces every existing row rather than
			// merging them with the pasted entries.
			editor.setTransparencyMapping(colors);
	    }
	}


}
