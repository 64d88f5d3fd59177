/*
 * Edits a NumericFloatMapping in a two-column table of numeric keys and float values, with an
 * interpolation toggle in a settings popup. setFloatMapping loads a mapping's entries into the
 * table, and getFloatMapping builds a fresh mapping from the current rows, converting cells whose
 * types vary. The add and remove buttons change table rows through actionPerformed. The histogram
 * item opens a dialog only after setValueEnumerator has been called. Copy and paste go through one
 * static clipboard shared by every instance of the editor. The table alone holds the entries; the
 * mapping passed to the constructor is read once and not kept.
 */
package com.welrania.via.gui.setupdialog.editors.floatnumber;

import com.welrania.utils.data.DoubleUtils;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A widget to create and edit a numeric float mapping
 */
public class NumericFloatMappingEditor extends JPanel implements ActionListener{

    private static final long serialVersionUID = 1L;
    
    private static final Logger log = LogManager.getLogger(NumericFloatMappingEditor.class);

    /**
     * Static, so one clipboard is shared by all editors; it stays null until the first copy.
     */
    private static NumericFloatMapping clipboard = null;

    private static final String ACTION_ADD="ADD";
    private static final String ACTION_REMOVE="REMOVE";
    
    private final JTable table;
    private final JMenu settingsMenu;
    private final JMenuItem histogramMenuItem;
    private final JCheckBoxMenuItem interpolatingMenuItem;
	private NumericValueEnumerator valueEnumerator;
    
    public NumericFloatMappingEditor(final NumericFloatMapping mapping){
        
        // Starts with zero rows and two columns. The value column is typed Object and so accepts
        // any cell type, which is why getFloatMapping converts each value.
        CustomTableModel model = new CustomTableModel(0, 2) .columnClasses( new Class[] { Double.class, Object.class } ).editableColumns( new boolean[] { true,  true} )
                .columnNames( new String[] { "Value", "Number" } );
        
        table = new JTablePlus( model ) .setSelectAllForEdit( true );
        SwingUtils.enableOutsideClickDeselection(table);
        // Enables pasting into the table; the runnable appends rows of {0.0, 0.0} when more rows
        // are needed.
        CopyPasteEnabler.enable(table, false, true, new NumericPasteModifier(), // row adder
            new Runnable(){
                @Override
                public void run() {
                    ((DefaultTableModel) table.getModel()).addRow( new Object[]{ 0.0, 0.0 } );
                }
            }
        );
        table.getColumnModel().getColumn(0).setHeaderValue("Value");
        table.getColumnModel().getColumn(1).setHeaderValue("Number");
        table.getColumnModel().getColumn(0).setCellRenderer( new DecimalFormatRenderer() );
        table.getColumnModel().getColumn(1).setCellRenderer( new DecimalFormatRenderer() );
        // Only the key column gets the double/time cell editor; the value column keeps the default
        // editor.
        table.getColumnModel().getColumn(0).setCellEditor( new DoubleAndTimeCellEditor() );
        
        JScrollPane scrollPane = new JScrollPane(table);
        
        settingsMenu = new JMenu( "Settings" );
        interpolatingMenuItem = new JCheckBoxMenuItem( "Interpolate between values" );
        // interpolatingMenuItem must exist before setFloatMapping runs, because setFloatMapping
        // sets its state.
        interpolatingMenuItem.setSelected( mapping.isInterpolating() );
        setFloatMapping( mapping );
        histogramMenuItem = new JMenuItem( "Histogram\u2026" );
        // Stays disabled until setValueEnumerator supplies values to draw the histogram from.
        histogramMenuItem.setEnabled(false);
        
        settingsMenu.add( interpolatingMenuItem );
        settingsMenu.add( histogramMenuItem );
        
        histogramMenuItem.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if( e.getSource() == histogramMenuItem && valueEnumerator != null ) {
                    // The dialog gets a snapshot of the current table. Its result is read once
                    // setVisible returns, and a null result leaves the table unchanged.
                    final NumericFloatMappingValuesDialog dlg = new NumericFloatMappingValuesDialog( null, getFloatMapping(), valueEnumerator );
                    dlg.setLocationRelativeTo( NumericFloatMappingEditor.this );
                    dlg.setVisible(true);
                    NumericFloatMapping newMapping = dlg.getMapping();
                    if( newMapping != null )
                        setFloatMapping(newMapping);
                }
            }
        });
        
        settingsMenu.addSeparator();
        
        JMenuItem copyColors = new JMenuItem( new CopyMappingAction(this) );
        settingsMenu.add( copyColors );
        JMenuItem pasteColors = new JMenuItem( new PasteMappingAction(this) );
        settingsMenu.add( pasteColors );
        
        JButton addButton = new JIconButton( DefaultViaIcons.PLUS_16 );
        addButton.setActionCommand(ACTION_ADD);
        addButton.setToolTipText( "Adds a new mapping entry before the selected entry, or at the end of the list when no entry is selected" );
        addButton.addActionListener(this);
        JButton removeButton = new JIconButton( DefaultViaIcons.MINUS_16 );
        removeButton.setActionCommand(ACTION_REMOVE);
        removeButton.setToolTipText( "Deletes the currently selected color entry" );
        removeButton.addActionListener(this);
        
        // settings menu with toggle button and popup
        final JButton btnSettings = new JIconButton( DefaultViaIcons.GEAR_POPUP_16 );
        btnSettings.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The popup opens at offset (-1, 15) from the button on any click.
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
    
    public NumericFloatMapping getFloatMapping(){
        // Ending an edit first moves a value still being typed into the model; without it, that
        // row would be read with its old value.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        NumericFloatMapping mapping = new NumericFloatMapping();
        mapping.setInterpolating(interpolatingMenuItem.isSelected());
        int rowCount = table.getRowCount();
        for( int i = 0; i < rowCount; i++ ) {
            Object key = table.getValueAt(i, 0);
            Object val = table.getValueAt(i, 1);
            // we anticipate 'val' to be a Float. However, it may be typed in as a String which would break stuff.
            // Mathematically cleaner would be to just enforce Float conversion in the processing loop somewhere,
            // plus maybe here as well. But it may not be easy at that point, since the types may have degenerated
            // at that level already ...
            float v = Float.NaN;
            // Values are converted to float in a fixed order. For example, the String "2.5" parses
            // to 2.5f, while an unparseable String is logged and stays NaN. A value of any other
            // type also stays NaN.
            if (val instanceof Float) {
                v = (Float) val;
            } else if (DoubleUtils.isDoubleCompatible(val)) {
                v = (float) DoubleUtils.asDouble(val);
            } else if (val instanceof String) {
                try {
                    v = (float) Double.parseDouble((String) val);
                } catch (java.lang.NumberFormatException e) {
                    log.error("Could not parse " + val);
                }
            }

            // Keys may be Double, Float or String; a String key such as "0" from the add button is
            // parsed to 0.0. Rows whose key is of any other type are left out of the mapping.
            if( key instanceof Double ) {
                mapping.addMapping( (Double)key, v );      
            } else if (key instanceof Float){
                mapping.addMapping( ((Float)key).doubleValue(), v );       
            }
            else if(key instanceof String){
            	mapping.addMapping(Double.parseDouble((String) key), v);
            }
        }
        return mapping;
    }
    
    /**
     * Setting the row count to zero first drops all old cells, so the resized table starts with
     * empty rows. These are then filled in entry order; for example, three entries fill rows 0 to
     * 2.
     */
    void setFloatMapping( NumericFloatMapping mapping ) {
        ((DefaultTableModel) table.getModel()).setRowCount(0);
        ((DefaultTableModel) table.getModel()).setRowCount(mapping.getEntries().size());
        int i = 0;
        for (NumericFloatMapping.Entry e : mapping.getEntries()) {
            table.setValueAt(e.key, i, 0);
            table.setValueAt(e.value, i, 1);
            i++;
        }
        // The interpolation flag is loaded together with the entries, so the checkbox always
        // matches the last mapping set.
        interpolatingMenuItem.setSelected(mapping.isInterpolating());
    }

	public void setValueEnumerator(NumericValueEnumerator valueEnumerator) {
		this.valueEnumerator = valueEnumerator;
		// Enabling the item here is the only way the histogram dialog becomes reachable.
		histogramMenuItem.setEnabled(true);
	}

    @Override
    public void actionPerformed(ActionEvent e) {
        if( ACTION_ADD.equals(e.getActionCommand()) ) {
            // add a default entry before the selected row, or at the end of the table if nothing is selected
            
            int r = table.getSelectedRow();
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            if( r == -1 ) {
                // New rows hold the key "0" as a String and the value 1.0f; getFloatMapping later
                // parses the key to 0.0. With a selection, insertRow puts the new row at index r,
                // which pushes the selected row down one place.
                model.addRow( new Object[] {"0", 1.0f} );
            } else {
                model.insertRow(r, new Object[] {"0", 1.0f} );
            }
            
        } else if( ACTION_REMOVE.equals(e.getActionCommand()) ) {
            // delete the selected entries
            
            int[] rows = table.getSelectedRows();
            DefaultTableModel model = (DefaultTableModel) table.getModel();
            // iterate the rows and keep track of shift. Deleting/inserting items changes the index of consecutive elements.
            // e.g. delete rows 0 and 1 when both are selected --> we want index 0 twice. Read from top to bottom.
            int shift = 0;
            // The shift only works because getSelectedRows returns rows in ascending order. For
            // example, with rows {2, 5} selected, row 2 is removed first, and then row 4, which is
            // the row that was at index 5.
            for( int r : rows ) {
                model.removeRow(r-shift);
                shift++;
            }
        }        
    }

    /**
     * Stores a new mapping filled by copy rather than the caller's object, so later changes to the
     * source mapping do not change the clipboard.
     */
    static void copyToClipboard(NumericFloatMapping mapping) {
        NumericFloatMapping cb = new NumericFloatMapping();
        NumericFloatMapping.copy(mapping, cb);
        clipboard = cb;
    }

    static void pasteFromClipboard(NumericFloatMapping mapping) {
        // With an empty clipboard the target mapping is left as it is.
        if (clipboard == null) {
            return;
        }
        NumericFloatMapping.copy(clipboard, mapping);
    }
    
    private static class CopyMappingAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final NumericFloatMappingEditor editor;
        CopyMappingAction(NumericFloatMappingEditor editor) {
            super("Copy mapping");
            this.editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies what the table holds at this moment, including an edit still in progress and
            // the interpolation setting.
            copyToClipboard(editor.getFloatMapping());
        }
    }

    private static class PasteMappingAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        private final NumericFloatMappingEditor editor;
        PasteMappingAction(NumericFloatMappingEditor editor) {
            super("Paste mapping");
            this.editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With an empty clipboard nothing is pasted, so the table stays as it is.
            if (clipboard == null) {
                return;
            }
            // Pastes into a fresh mapping, then loads it into the table, replacing every row and
            // the interpolation flag.
            NumericFloatMapping mapping = new NumericFloatMapping();
            pasteFromClipboard(mapping);
            editor.setFloatMapping(mapping);
        }
    }
}
