/*
 * Adapts a DialogTree to a SwingX tree table. Structure comes straight from the tree's groups,
 * column 0 shows the node itself, and other columns read per-column maps keyed by node. update()
 * walks the tree to rebuild a child-to-parent map and announces a new root, so it must run again
 * after nodes are added for getParent and upward propagation to see them. Writing a State into a
 * cell pushes it down to descendants, recomputes the ancestors from their children, then fires
 * change events for the whole tree.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class DialogTreeTableModel<T> extends AbstractTreeTableModel {

	final String[] columnNames;
	final Class<?>[] columnTypes;
	/**
	 * Child-to-parent map filled only by update(); the root maps to null, which ends every upward
	 * walk.
	 */
	final Map<DialogTree.TreeElement<T>, DialogTree.TreeElement<T>> parents = new HashMap<>();
	DialogTree<T> tree;
	// cell values per column index; column 0 is the tree element itself
	final Map<Integer, Map<DialogTree.TreeElement<T>, Object>> values;

	public DialogTreeTableModel(DialogTree<T> tree, String[] columnNames, Class<?>[] columnTypes) {
		this.tree = tree;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.values = new HashMap<>();
		// Maps are created for keys 1 through columnNames.length; column 0 needs none because
		// getValueAt returns the node itself.
		for (int column = 1; column <= columnNames.length; column++) {
			values.put(column, new HashMap<DialogTree.TreeElement<T>, Object>());
		}
		// Fills the parent map before the model is handed to a view.
		update();
	}
	
	public void update() {
		parents.clear();
		collectParents(null, tree.getRoot());
		modelSupport.fireNewRoot();
	}
	
	
	private void collectParents(DialogTree.TreeElement<T> parent, DialogTree.TreeElement<T> child) {
		// Records the parent before recursing; only groups recurse, so leaves end the walk.
		parents.put(child, parent);		
		if (child instanceof DialogTree.TreeGroup) {
			DialogTree.TreeGroup<T> group = (DialogTree.TreeGroup<T>) child;
			for (DialogTree.TreeElement<T> element : group.getElements()) {
				collectParents(child, element);
			}
		}
	}

	public boolean isChecked(DialogTree.TreeElement<T> element) {
		State state = (State)getValueAt(element, 1);
		// INTERMEDIATE counts as checked as well as CHECKED; a node with no value in column 1
		// reports false.
		return (state != null && state != State.UNCHECKED);
	}
	
	public DialogTree.TreeElement<T> getParent(Object child) {
		return parents.get(child);
	}

	@Override
	public Object getValueAt(Object node, int column) {
		if (column == 0) {
			return node;
		}
		return values.get(column).get(node);
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		if (column == 1) {
			// Only nodes that were given a value in column 1 get an editable check box; all other
			// cells stay read-only.
			return values.get(1).get(node) != null;
		}
		return false;
	}

	@Override
	public Object getChild(Object parent, int index) {
		if (parent instanceof DialogTree.TreeGroup) {
			DialogTree.TreeGroup<T> group = (DialogTree.TreeGroup<T>)parent;
			return group.getElement(index);
		}
		return null;
	}

	@Override
	public int getChildCount(Object parent) {
		if (parent instanceof DialogTree.TreeGroup) {
			DialogTree.TreeGroup<T> group = (DialogTree.TreeGroup<T>)parent;
			return group.getElementCount();
		}
		return 0;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	@Override
	public Class<?> getColumnClass(int column) {
		return columnTypes[column];
	}
	
	@Override
	public Object getRoot() {
		return tree.getRoot();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Any node without children, an empty group included, is treated as a leaf.
		return getChildCount(node) == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return 0;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		modelSupport.addTreeModelListener(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		modelSupport.removeTreeModelListener(l);
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		if (column == 0) {
			return;
		}
		if (node instanceof DialogTree.TreeElement) {
			DialogTree.TreeElement<T> element = (DialogTree.TreeElement<T>)node;
			// Any value is stored, including null and non-State values; only State values go on to
			// propagate.
			values.get(column).put(element, value);
		}
		if (!(value instanceof State)) {
			return;
		}
		if (node instanceof DialogTree.TreeElement) {
			DialogTree.TreeElement<T> e = (DialogTree.TreeElement<T>)node;
			// Descendants are updated first so the ancestor recomputation reads the new child
			// states.
			updateChildren(e, (State)value);
			updateParents(e);
			TreePath rootPath = new TreePath(getRoot());
			modelSupport.firePathChanged(rootPath);
			// Besides the root path change, fires a children-changed event for every group so each
			// row repaints its state.
			fireStatesChanged(rootPath);
		}
	}

	/**
	 * Depth first from the given path, fires one children-changed event per group listing all its
	 * child indices; nodes without children stop the recursion.
	 */
	private void fireStatesChanged(TreePath path) {
		Object node = path.getLastPathComponent();
		int count = getChildCount(node);
		if (count == 0) {
			return;
		}
		int[] indices = new int[count];
		Object[] children = new Object[count];
		for (int i = 0; i < count; i++) {
			indices[i] = i;
			children[i] = getChild(node, i);
		}
		modelSupport.fireChildrenChanged(path, indices, children);
		for (Object child : children) {
			fireStatesChanged(path.pathByAddingChild(child));
		}
	}

	// Derives each ancestor's state from the states of its children.
	private void updateParents(DialogTree.TreeElement<T> element) {
		// Example: children holding CHECKED and UNCHECKED give a two-entry set, so the group
		// becomes INTERMEDIATE; children all CHECKED make it CHECKED. A group with no State of its
		// own, or whose children hold none, is left unchanged, yet the walk still climbs until the
		// root's null parent.
		DialogTree.TreeElement<T> parent = parents.get(element);
		while (parent != null) {
			// The cast holds because every recorded parent was reached through a group in
			// collectParents.
			DialogTree.TreeGroup<T> group = (DialogTree.TreeGroup<T>)parent;
			Set<State> childrenStates = new HashSet<>();
			for (DialogTree.TreeElement<T> child : group.getElements()) {
				Object o = getValueAt(child, 1);
				if (o instanceof State) {
					State state = (State)o;
					childrenStates.add(state);
				}
			}
			Object o = getValueAt(parent, 1);
			if (o instanceof State) {
				if (childrenStates.size() > 1) {
					values.get(1).put(group, State.INTERMEDIATE);
				} else if (childrenStates.size() == 1) {
					if (childrenStates.contains(State.CHECKED)) {
						values.get(1).put(group, State.CHECKED);
					} else if (childrenStates.contains(State.UNCHECKED)) {
						values.get(1).put(group, State.UNCHECKED);
					} else if (childrenStates.contains(State.INTERMEDIATE)) {
						values.get(1).put(group, State.INTERMEDIATE);
					}
				}
			}
			parent = parents.get(parent);
		}
	}

	private void updateChildren(DialogTree.TreeElement<T> element, State newState) {
		if (element instanceof DialogTree.TreeGroup) {
			DialogTree.TreeGroup<T> g = (DialogTree.TreeGroup<T>)element;
			for (DialogTree.TreeElement<T> child : g.getElements()) {
				Object o = getValueAt(child, 1);
				if (o instanceof State) {
					// Only children that already hold a State are overwritten, so nodes without a
					// check box never gain one; recursion still descends through them.
					values.get(1).put(child, newState);
				}
				updateChildren(child, newState);
			}
		}
	}
}
