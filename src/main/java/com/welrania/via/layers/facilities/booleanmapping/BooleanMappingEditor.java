/*
 * Shows a BooleanMapping as a two-column table of rule text and a checkbox value, and lets the
 * user tick values, set them all at once, insert rows and copy or paste whole mappings between
 * editors. setBooleanMapping loads rows from a mapping's ordered entries, and getBooleanMapping
 * builds a new mapping from the rows in table order, so row order becomes rule priority. Both
 * commit any open cell edit first. Copy and paste go through one static clipboard shared by every
 * editor, which holds its own copy of the mapping.
 */
package com.welrania.via.layers.facilities.booleanmapping;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.tables.JTablePlus;
import com.welrania.via.gui.icons.DefaultViaIcons;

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

public class BooleanMappingEditor extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * The table is built before the mapping is loaded because setBooleanMapping writes through it;
     * the value column's preferred, minimum and maximum widths all equal 50, so that column stays
     * fixed and the rule column takes the rest.
     */
    public BooleanMappingEditor(final BooleanMapping booleanMapping)
    {
        final EditorTableModel model = new EditorTableModel(0, 2);
        table = new JTablePlus(model).setSelectAllForEdit(true);
        SwingUtils.enableOutsideClickDeselection(table);
        table.getColumnModel().getColumn(0).setHeaderValue("Rule");
        table.getColumnModel().getColumn(1).setHeaderValue("Value");
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setMinWidth(50);
        table.getColumnModel().getColumn(1).setMaxWidth(50);

        setBooleanMapping(booleanMapping);

        final JScrollPane scrollPane = new JScrollPane(table);
        SwingUtils.makeRowsDraggable(table);

        //
        // Settings menu button
        //

        settingsMenu = new JMenu("Settings");

        final JMenuItem selectMenuItem = new JMenuItem("Select All…");
        selectMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Writes go through the table to its model, so each row's checkbox shows the new
                // value, including rows that had no value yet.
                for (int i = 0; i < table.getRowCount(); ++i)
                {
                    table.setValueAt(Boolean.TRUE, i, 1);
                }
            }
        });
        settingsMenu.add(selectMenuItem);

        final JMenuItem deselectMenuItem = new JMenuItem("Deselect All…");
        deselectMenuItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                for (int i = 0; i < table.getRowCount(); ++i)
                {
                    table.setValueAt(Boolean.FALSE, i, 1);
                }
            }
        });
        settingsMenu.add(deselectMenuItem);

        settingsMenu.addSeparator();

        // Copy reads the rows through getBooleanMapping, so a cell still being edited is committed
        // before it is copied.
        final JMenuItem copyColors = new JMenuItem(new CopyMappingAction(this));
        settingsMenu.add(copyColors);

        final JMenuItem pasteColors = new JMenuItem(new PasteMappingAction(this));
        settingsMenu.add(pasteColors);

        settingsButton = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
        settingsButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(final MouseEvent e)
            {
                // The menu pops up on any click of the gear button, placed 15 pixels below and 1
                // pixel left of the button's origin rather than in a menu bar.
                settingsMenu.getPopupMenu().show(settingsButton, -1, 15);
            }
        });

        final GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addGroup(groupLayout.createSequentialGroup()
                .addComponent(settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
        );
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(settingsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
            )
        );
        setLayout(groupLayout);
    }

    public void addMapping(final String rule, final boolean value)
    {
        // With no row selected the rule is appended and gets lowest priority; otherwise it is
        // inserted above the selected row, e.g. with row 2 of 4 selected the new rule becomes row
        // 2 and the old one moves to row 3.
        final int r = table.getSelectedRow();
        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        if (r == -1)
        {
            model.addRow(new Object[] { rule, value });
        }
        else
        {
            model.insertRow(r, new Object[] { rule, value });
        }
    }

    public BooleanMapping getBooleanMapping()
    {
        if (table.getCellEditor() != null)
        {
            table.getCellEditor().stopCellEditing(); // Commit any edits to the model.
        }

        final BooleanMapping mapping = new BooleanMapping();
        final int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; ++i)
        {
            final String rule = (String) table.getValueAt(i, 0);
            final Object val = table.getValueAt(i, 1);
            // A Boolean cell is used as is, a String is true only for "true" in any letter case,
            // and anything else, such as the null in a row never given a value, counts as true,
            // which matches the mapping's own default.
            final boolean v = (val instanceof Boolean) ? (Boolean) val :
                (val instanceof String) ? Boolean.parseBoolean((String) val) :
                true;
            // Rows are added top to bottom; if two rows carry the same rule, that rule keeps the
            // first row's position but takes the later row's value, since the mapping is keyed by
            // rule.
            mapping.addMapping(rule, v);
        }

        return mapping;
    }

    public void setBooleanMapping(final BooleanMapping mapping)
    {
        if (table.getCellEditor() != null)
        {
            table.getCellEditor().stopCellEditing(); // Commit any edits to the model.
        }
        ((DefaultTableModel) table.getModel()).setRowCount(0 );
        ((DefaultTableModel) table.getModel()).setRowCount(mapping.size());
        // The model now has one empty row per entry, filled in priority order; the rule column is
        // read-only to the user, but these programmatic writes bypass that editability check.
        int i = 0;
        for (final BooleanMapping.Entry e : mapping.getMappings())
        {
            table.setValueAt(e.key, i, 0);
            table.setValueAt(e.value, i, 1);
            ++i;
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Do nothing.
    }

    /**
     * Declaring the rule column as String and the value column as Boolean makes JTable render and
     * edit values as checkboxes; only the value column is user-editable, so rules change only
     * through addMapping or setBooleanMapping.
     */
    private static class EditorTableModel extends DefaultTableModel
    {
        private static final long serialVersionUID = 1L;

        public EditorTableModel(final int rowCount, final int columnCount)
        {
            super(rowCount, columnCount);
        }
        @Override
        public Class<?> getColumnClass(final int columnIndex)
        {
            if (columnIndex == 0)
            {
                return String.class;
            }
            else if (columnIndex == 1)
            {
                return Boolean.class;
            }
            else
            {
                return super.getColumnClass(columnIndex);
            }
        }
        @Override
        public boolean isCellEditable(final int row, final int column)
        {
            return (column == 1);
        }
    }

    /**
     * The clipboard gets a separate copy, so later changes to rules do not alter what a later
     * paste brings in.
     */
    public static void copyToClipboard(final BooleanMapping rules)
    {
        final BooleanMapping cb = new BooleanMapping();
        BooleanMapping.copy(rules, cb);
        clipboard = cb;
    }

    public static void pasteFromClipboard(final BooleanMapping rules)
    {
        // Before any copy the clipboard is null and rules is left untouched; otherwise all of
        // rules' old rules are removed and the clipboard's are added in order.
        if (clipboard == null)
        {
            return;
        }

        BooleanMapping.copy(clipboard, rules);
    }

    private static class CopyMappingAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private final BooleanMappingEditor editor;

        public CopyMappingAction(final BooleanMappingEditor editor)
        {
            super("Copy mapping settings");
            this.editor = editor;
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            copyToClipboard(editor.getBooleanMapping());
        }
    }

    private static class PasteMappingAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;
        private final BooleanMappingEditor editor;

        public PasteMappingAction(final BooleanMappingEditor editor)
        {
            super("Paste mapping settings");
            this.editor = editor;
        }

        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Pasting into a fresh mapping replaces the editor's whole table; with an empty
            // clipboard nothing is pasted and the table stays as it is.
            if (clipboard == null)
            {
                return;
            }
            final BooleanMapping mapping = new BooleanMapping();
            pasteFromClipboard(mapping);
            editor.setBooleanMapping(mapping);
        }
    }


    //
    // Private state.
    //

    private final JTable table;
    private final JMenu settingsMenu;
    private final JButton settingsButton;

    /**
     * Shared by every editor instance and null until the first copy; each copy replaces it.
     */
    private static BooleanMapping clipboard = null;
}
