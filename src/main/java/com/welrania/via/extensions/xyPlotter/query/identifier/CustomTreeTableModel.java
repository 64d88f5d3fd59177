/*
 * Holds an in-memory tree of rows for a SwingX tree table with a fixed column count. Each node
 * carries its cell values, and Parent nodes also hold an ordered child list that the model walks
 * to answer the tree-table queries. Rows are added through the model or through any Parent.
 * Additions notify listeners by announcing a new root, which makes the table rebuild its whole
 * structure.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import java.util.ArrayList;
import java.util.List;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

class CustomTreeTableModel extends AbstractTreeTableModel {

    /**
     * A row whose values are indexed by column; cells past the end of values read as null.
     */
    public static class Leaf {
        final Parent parent;

        final Object[] values;

        public Leaf(Parent parent, Object... values) {
            this.parent = parent;
            this.values = values;
        }
    }

    public static class Parent extends Leaf {
        final CustomTreeTableModel model;

        private List<Leaf> childs = new ArrayList<>();

        public Parent(CustomTreeTableModel model, Parent parent, Object... values) {
            super(parent, values);
            this.model = model;
        }

        public Leaf addLeaf(Object... values) {
            final Leaf leaf = new Leaf(this, values);
            childs.add(leaf);
            // Signals a full structure change so the table reloads; this is sent for every leaf
            // added.
            model.modelSupport.fireNewRoot();
            return leaf;
        }

        public Parent addParent(Object... values) {
            final Parent p = new Parent(model, this, values);
            childs.add(p);
            // A Parent added directly under the root, whose own parent is null, fires no event
            // here; the table learns of it when a leaf is later added beneath it.
            if (parent != null) {
                model.modelSupport.fireNewRoot();
            }
            return p;

        }
    }

    private final int columnCount;

    private Class<?>[] columnClasses = null;

    private String[] columnNames = null;

    /**
     * The root has no values and no parent; MultiResultPanel hides it so that its children show as
     * top-level rows.
     */
    private Parent root = new Parent(this, null);

    public CustomTreeTableModel(int columnCount) {
        this.columnCount = columnCount;
    }

    CustomTreeTableModel columnClasses(Class<?>... columnClasses) {
        this.columnClasses = columnClasses;
        return this;
    }

    CustomTreeTableModel columnNames(String... columnNames) {
        this.columnNames = columnNames;
        return this;
    }

    public Leaf addLeaf(Object... values) {
        return root.addLeaf(values);
    }

    public Parent addParent(Object... values) {
        return root.addParent(values);
    }

    @Override
    public Class<?> getColumnClass(int i) {
        // A missing or too-short class or name array gives null for that column.
        if (columnClasses != null && columnClasses.length > i) {
            return columnClasses[i];
        }
        return null;
    }

    @Override
    public String getColumnName(int i) {
        if (columnNames != null && columnNames.length > i) {
            return columnNames[i];
        }
        return null;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Object getValueAt(Object o, int i) {
        if (o instanceof Leaf && ((Leaf) o).values.length > i) {
            return ((Leaf) o).values[i];
        }
        return null;
    }

    @Override
    public boolean isCellEditable(Object o, int i) {
        return false;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (parent instanceof Parent) {
            final Parent p = (Parent) parent;
            // An index past the end of the child list returns null instead of throwing; the index
            // must not be negative.
            if (p.childs.size() > index) {
                return p.childs.get(index);
            }
        }

        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof Parent) {
            return ((Parent) parent).childs.size();
        }

        return 0;
    }

    @Override
    public boolean isLeaf(Object node) {
        return !(node instanceof Parent);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent instanceof Parent) {
            final Parent p = (Parent) parent;
            int n = p.childs.size();
            for (int i = 0; i < n; ++i) {
                // Children are matched by identity, so an equal-valued node elsewhere does not
                // match; -1 means the child was not found.
                if (p.childs.get(i) == child) {
                    return i;
                }
            }
        }

        return -1;
    }

}
