/*
 * Shows a model's legend as a tree table in a small utility dialog, and lets the user rename
 * entries and switch their visibility. updateLegend wraps each active layer's legend group, and
 * any nested groups, in GroupLabel and EntryLabel nodes, feeds them to LegendTreeTableModel and
 * then fires one structure change so the tree re-reads everything. The Customize button switches a
 * mode flag that is copied into the model. In that mode the custom label and visibility columns
 * are shown and editable, and setValueAt writes the edits straight into the legend entries. The
 * tree renderer reads the same flag to choose between an entry's own name and its custom label.
 */
package com.welrania.via.gui.legend;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.Layer;
import com.welrania.via.legend.ViaLegend;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.renderer.IconValue;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

/**
 * Dialog that owns the tree table, its model and the two optional columns, which are detached from
 * the table while customization is off.
 */
public class Palette extends JDialog {
    private static final long serialVersionUID = 1L;
    private final JButton btnEdit;
    private final JScrollPane tablePane;
    private final LegendTreeTableModel tableModel;
    private final JXTreeTable table;
    /**
     * Read by the tree renderer to pick the displayed text, and copied into
     * tableModel.isCustomizing so editability follows the same mode.
     */
    private boolean isCustomizing = false;
    /**
     * Column objects kept here while they are removed from the table, so enableCustomization can
     * add the same instances back.
     */
    private TableColumn visibilityColumn;
    private TableColumn customLabelColumn;

    public Palette(Frame owner) {
        super(owner);
        setTitle("Legend");
        setType(Window.Type.UTILITY);
        setSize(250, 400);

        btnEdit = new JButton("Customize");
        // The single button toggles between the two modes; its text is set to "Done" or
        // "Customize" by the method that runs.
        btnEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isCustomizing) {
                    disableCustomization();
                } else {
                    enableCustomization();
                }
            }
        });
        tablePane = new JScrollPane();
        final GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(btnEdit).addContainerGap(10, Short.MAX_VALUE))
                .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(groupLayout.createSequentialGroup()
                .addComponent(tablePane, GroupLayout.DEFAULT_SIZE, 343, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnEdit).addContainerGap()));
        getContentPane().setLayout(groupLayout);

        // The model is built before the table; the columns it reports exist only once the
        // JXTreeTable has been created from it.
        tableModel = new LegendTreeTableModel();
        table = new JXTreeTable(tableModel);
        table.setFillsViewportHeight(true);
        table.setLeafIcon(IconValue.NULL_ICON);
        tablePane.setViewportView(table);
        // Cells whose column class is Icon get a fresh JLabel on each call; a value that is not an
        // Icon, including null, renders as an empty label.
        table.setDefaultRenderer(Icon.class, new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel renderer = new JLabel();
                if (value instanceof Icon) {
                    Icon icon = (Icon) value;
                    renderer.setIcon(icon);
                }
                return renderer;
            }

        });
        table.setTreeCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                    boolean hasFocus) {
                // Reuses the label built by the default tree renderer when it is a JLabel, so
                // selection colours and fonts are kept.
                Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                JLabel renderer;
                if (c instanceof JLabel) {
                    renderer = (JLabel) c;
                } else {
                    renderer = new JLabel();
                }
                renderer.setText("123adfasdfsadf");
                if (value instanceof Icon) {
                    renderer.setIcon((Icon) value);
                }
                // GroupLabel must be tested before EntryLabel because GroupLabel is a subclass;
                // otherwise groups would take the entry branch and show an icon.
                if (value instanceof GroupLabel) {
                    final GroupLabel label = (GroupLabel) value;
                    renderer.setIcon(null);
                    // While customizing, the row shows the original name, so the custom label
                    // column beside it carries the override. Otherwise a non-null custom label
                    // replaces the name.
                    if (isCustomizing) {
                        renderer.setText(label.group.getName());
                    } else {
                        final String custom = label.group.getCustomLabel();
                        renderer.setText(custom != null ? custom : label.group.getName());
                    }
                } else if (value instanceof EntryLabel) {
                    final EntryLabel label = (EntryLabel) value;
                    renderer.setIcon(label.entry.getIcon());
                    if (isCustomizing) {
                        renderer.setText(label.entry.getName());
                    } else {
                        final String custom = label.entry.getCustomLabel();
                        renderer.setText(custom != null ? custom : label.entry.getName());
                    }
                }

                // Pins the label to its preferred size so the row is laid out to fit the text just
                // set.
                final Dimension dim = renderer.getPreferredSize();
                renderer.setSize(dim);
                renderer.setMinimumSize(dim);
                renderer.setPreferredSize(dim);

                return renderer;
            }
        });

        // Captures columns 1 and 2 while all three are still attached. disableCustomization then
        // removes them later on the event thread.
        customLabelColumn = table.getColumn(1);
        visibilityColumn = table.getColumn(2);

        // Starts in display mode; the column removal is queued with invokeLater and is not done
        // before the constructor returns.
        disableCustomization();
    }

    /**
     * Reads the legend on the calling thread, but clears and rebuilds the model only inside the
     * Runnable on the Swing event thread.
     */
    void updateLegend(final ViaModel model) {
        final ViaLegend legend = model.getLegend();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tableModel.clear();
                // Indexes groups by their layer so each layer finds its group in one lookup; if
                // two groups share a layer, the later one wins.
                final Map<Layer, ViaLegendGroup> map = new HashMap<>();
                for (ViaLegendGroup group : legend.getGroups()) {
                    map.put(group.layer(), group);
                }

                // Walks the layer list from its end to its start, so the last layer comes first.
                // Layers [A, B, C] give groups in the order C, B, A.
                final ListIterator<? extends Layer> iter = model.getLayers().listIterator(model.getLayers().size());
                while (iter.hasPrevious()) {
                    final Layer layer = iter.previous();
                    final ViaLegendGroup group = map.get(layer);
                    // Layers with no legend group, or that are inactive, add nothing.
                    if (group != null && layer.isActive()) {
                        final GroupLabel groupLabel = new GroupLabel(group);
                        tableModel.addGroup(groupLabel);
                        for (ViaLegendEntry entry : group.getEntries()) {
                            wrapEntry(entry, groupLabel);
                        }
                    }
                }
                // The order matters: the structure change must reach the table before expandAll
                // can open the new rows, and the column state is applied last. A
                // NullPointerException thrown in these three steps is swallowed.
                try {
                    tableModel.fireUpdate();
                    table.expandAll();
                    restoreCustomizationState();
                } catch (NullPointerException e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Reapplies the current mode after a rebuild, so the extra columns and the editing setup match
     * the flag.
     */
    private void restoreCustomizationState() {
        if (isCustomizing) {
            enableCustomization();
        } else {
            disableCustomization();
        }
    }

    /**
     * Turns the flag on at once in both the dialog and the model, so the renderer and
     * isCellEditable change together.
     */
    private void enableCustomization() {
        btnEdit.setText("Done");
        isCustomizing = true;
        tableModel.isCustomizing = true;
        setFocusable(true);
        // The window must be able to take focus so that text typed into the custom label cells
        // reaches the editor.
        setFocusableWindowState(true);
        table.setRowSelectionAllowed(true);
        // A count below 2 means only the label column is attached; columns 1 and 2 are added back
        // in that order.
        if (table.getColumnCount() < 2) {
            table.addColumn(customLabelColumn);
            table.addColumn(visibilityColumn);
        }
        requestFocus();
    }

    /**
     * Clears both flags at once but does the table work later on the event thread, even when
     * called from that thread.
     */
    private void disableCustomization() {
        isCustomizing = false;
        tableModel.isCustomizing = false;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                btnEdit.setText("Customize");
                final JXTreeTable table = Palette.this.table;
                // Commits any open cell edit before its column is removed, so a typed custom label
                // reaches setValueAt and is not lost.
                if (table.isEditing() && table.getCellEditor() != null) {
                    table.getCellEditor().stopCellEditing();
                }
                setFocusable(true);
                // The window can no longer become focused, so in display mode it does not take
                // focus from the main frame.
                setFocusableWindowState(false);
                table.setRowSelectionAllowed(false);
                // Stores whatever columns currently sit at view positions 1 and 2 before removing
                // them, so the same objects can be re-added later.
                if (table.getColumnCount() > 1) {
                    customLabelColumn = Palette.this.table.getColumn(1);
                    visibilityColumn = Palette.this.table.getColumn(2);
                    table.removeColumn(customLabelColumn);
                    table.removeColumn(visibilityColumn);
                }
            }
        });
    }

    /**
     * Recursively mirrors the legend tree. A nested group becomes a GroupLabel holding its own
     * wrapped children, and any other entry becomes a leaf EntryLabel, so nesting goes as deep as
     * the legend does.
     */
    private void wrapEntry(ViaLegendEntry entry, final GroupLabel group) {
        if (entry instanceof ViaLegendGroup) {
            final ViaLegendGroup g = (ViaLegendGroup) entry;
            final GroupLabel groupLabel = new GroupLabel(g);
            group.entries.add(groupLabel);
            for (ViaLegendEntry e : g.getEntries()) {
                wrapEntry(e, groupLabel);
            }
        } else {
            final EntryLabel entryLabel = new EntryLabel(entry);
            group.entries.add(entryLabel);
        }
    }

    /**
     * Tree node wrapping one legend entry; the renderer, getValueAt and setValueAt all reach the
     * entry through it. toString gives the key in brackets, so key "roads" gives "[roads]".
     */
    private static class EntryLabel {
        private final ViaLegendEntry entry;

        public EntryLabel(ViaLegendEntry entry) {
            this.entry = entry;
        }

        @Override
        public String toString() {
            return "[" + entry.getKey() + "]";
        }
    }

    /**
     * Tree node for a legend group; entries holds its wrapped children in the same order as the
     * group's entries.
     */
    private static class GroupLabel extends EntryLabel {
        private final ViaLegendGroup group;
        private final List<EntryLabel> entries = new ArrayList<>();

        public GroupLabel(ViaLegendGroup group) {
            super(group);
            this.group = group;
        }

        @Override
        public String toString() {
            return "[" + group.getKey() + "]";
        }
    }

    /**
     * Tree table model with a plain Object as the invisible root, whose children are the
     * GroupLabels in groups. clear and addGroup fire no events, so fireUpdate must follow them.
     */
    private static class LegendTreeTableModel extends AbstractTreeTableModel {

        private final Object root;
        private final List<GroupLabel> groups = new ArrayList<>();

        /**
         * Set by Palette; isCellEditable allows edits only while it is true.
         */
        boolean isCustomizing = false;

        public LegendTreeTableModel() {
            super(new Object());
            root = super.getRoot();
        }

        public void clear() {
            groups.clear();
        }

        public void addGroup(GroupLabel group) {
            groups.add(group);
        }

        @Override
        public int getColumnCount() {
            // Column 0 is the tree column with the label, column 1 the custom label text and
            // column 2 the visibility check box.
            return 3;
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
            case 0:
                return Icon.class;
            case 1:
                return String.class;
            case 2:
                return Boolean.class;
            default:
                return super.getColumnClass(column);
            }
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
            case 0:
                return "Label";
            case 1:
                return "Custom Label";
            case 2:
                return "Visible";
            default:
                return "unknown";
            }
        }

        @Override
        public boolean isCellEditable(Object node, int column) {
            // Only the custom label and visibility cells are editable, and only while customizing.
            if (column != 1 && column != 2) {
                return false;
            }
            return isCustomizing;
        }

        @Override
        public Object getValueAt(Object node, int column) {
            // A GroupLabel is also an EntryLabel, so it takes this branch too; for a group,
            // label.entry is the ViaLegendGroup itself.
            if (node instanceof EntryLabel) {
                final EntryLabel label = (EntryLabel) node;
                switch (column) {
                case 0:
                    return label;
                case 1:
                    return label.entry.getCustomLabel();
                case 2:
                    return label.entry.isShown();
                default:
                    return null;
                }
            } else if (node instanceof GroupLabel) {
                final GroupLabel label = (GroupLabel) node;
                switch (column) {
                case 0:
                    return label;
                case 1:
                    return label.group.getCustomLabel();
                case 2:
                    return label.group.isShown();
                default:
                    break;
                }
            }
            return null;
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Returns null when the index is past the wrapped children.
            if (parent instanceof GroupLabel) {
                final GroupLabel label = (GroupLabel) parent;
                List<EntryLabel> entries = label.entries;
                final int max = entries.size();
                if (index < max) {
                    return entries.get(index);
                }
                return null;
            } else if (parent == root) {
                if (index < groups.size()) {
                    final GroupLabel label = groups.get(index);
                    // A top-level group with exactly one entry is replaced by that entry, so a
                    // layer with one legend item shows as a single row. getIndexOfChild mirrors
                    // this rule.
                    if (label.entries.size() == 1) {
                        return label.entries.get(0);
                    } else {
                        return groups.get(index);
                    }
                }
                return null;
            }
            return null;
        }

        @Override
        public boolean isLeaf(Object node) {
            // A node is a leaf only when it wraps a plain entry; the root and any group wrapper
            // are not leaves.
            if (node instanceof EntryLabel) {
                final EntryLabel label = (EntryLabel) node;
                return !(label.entry instanceof ViaLegendGroup);
            }
            return false;
        }

        @Override
        public int getChildCount(Object parent) {
            if (parent instanceof EntryLabel) {
                final EntryLabel label = (EntryLabel) parent;
                // Group wrappers also land here, since GroupLabel extends EntryLabel; their count
                // comes from the legend group's own entry list.
                if (label.entry instanceof ViaLegendGroup) {
                    return ((ViaLegendGroup) label.entry).getEntries().size();
                } else {
                    return 0;
                }
            } else if (parent instanceof GroupLabel) {
                final GroupLabel label = (GroupLabel) parent;
                int count = label.entries.size();
                if (count == 1) {
                    return 0;
                } else {
                    return count;
                }
            } else if (parent == root) {
                // The root has one child per added group, including groups that getChild flattens
                // to their only entry.
                return groups.size();
            }
            return 0;
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            if (parent instanceof GroupLabel) {
                final GroupLabel label = (GroupLabel) parent;
                List<EntryLabel> entries = label.entries;
                final int max = entries.size();
                for (int i = 0; i < max; ++i) {
                    EntryLabel entry = entries.get(i);
                    // Matches by identity, the same objects getChild hands out.
                    if (child == entry) {
                        return i;
                    }
                }
            }
            if (parent == root) {
                final int max = groups.size();
                for (int i = 0; i < max; ++i) {
                    final GroupLabel label = groups.get(i);
                    if (label == child) {
                        return i;
                    }
                    // For a flattened group the visible child is its only entry, so that entry
                    // maps to the group's index i as well.
                    if (label.entries.size() == 1) {
                        final EntryLabel entry = label.entries.get(0);
                        if (entry == child) {
                            return i;
                        }
                    }
                }
            }
            return -1;
        }

        @Override
        public void setValueAt(Object value, Object node, int column) {
            // An empty string is stored as null, which clears the custom label so the renderer
            // falls back to the entry's name.
            if (column == 1 && value instanceof String) {
                ViaLegendEntry entry = null;
                if (node instanceof EntryLabel) {
                    entry = ((EntryLabel) node).entry;
                }
                if (entry != null) {
                    String str = (String) value;
                    if (str.isEmpty()) {
                        str = null;
                    }
                    entry.setCustomLabel(str);
                }
            }
            // Writes the check box value to the entry's shown flag; the superclass call runs after
            // both cases.
            if (column == 2 && value instanceof Boolean) {
                ViaLegendEntry entry = null;
                if (node instanceof EntryLabel) {
                    entry = ((EntryLabel) node).entry;
                }
                if (entry != null) {
                    Boolean shown = (Boolean) value;
                    entry.setIsShown(shown);
                }
            }
            super.setValueAt(value, node, column);
        }

        void fireUpdate() {
            // Announces a structure change from the root, so the tree discards its cached nodes
            // and re-reads the whole model after a rebuild.
            modelSupport.fireTreeStructureChanged(new TreePath(new Object[] { root }));
        }
    }
}
