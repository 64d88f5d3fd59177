/*
 * Holds a tree of named nodes under a fixed group called "root" with a null payload. Groups keep
 * their children in insertion order and carry an untyped payload, while leaves carry a value of
 * type T. The tree's own add methods add directly under the root, and each add returns the new
 * node so callers can keep building below it.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

import java.util.ArrayList;
import java.util.List;

public class DialogTree<T> {
	private final TreeGroup<T> root;
	
	public DialogTree() {
		root = new TreeGroup<>("root", null);
	}
	
	public TreeGroup<T> addGroup(String name, Class<T> type, Object payload) {
		return root.addGroup(name, type, payload);
	}
	
	public TreeLeaf<T> addLeaf(String name, T data) {
		return root.addLeaf(name, data);
	}
	
	public TreeGroup<T> getRoot() {
		return root;
	}

	public static class TreeElement<T> {
		
		private final String name;
		
		public TreeElement(String name) {
			super();
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	public static class TreeGroup<T> extends TreeElement<T> {
		/**
		 * Children are kept in insertion order, which is the index order getElement(int) uses;
		 * names are not checked for uniqueness.
		 */
		private final List<TreeElement<T>> elements = new ArrayList<>(5);
		private final Object payload;
		
		public TreeGroup(String name, Object payload) {
			super(name);
			this.payload = payload;
		}
		
		@SuppressWarnings("unchecked")
		public TreeGroup<T> addGroup(String name, Class<T> type, Object payload) {
			TreeGroup<T> g = new TreeGroup<>(name, payload);
			elements.add(g);
			return g;
		}

		public TreeLeaf<T> addLeaf(String name, T leaf) {
			TreeLeaf<T> l = new TreeLeaf<>(name, leaf);
			elements.add(l);
			return l;
		}
		
		public Iterable<TreeElement<T>> getElements() {
			return elements;
		}
		
		public TreeElement<T> getElement(int index) {
			return elements.get(index);
		}
		
		public int getElementCount() {
			return elements.size();
		}
		
		public Object getPayload() {
			return payload;
		}

		/**
		 * Linear scan that returns the first child whose name equals the argument, or null when
		 * none does, so with duplicate names the later ones are never found; a child with a null
		 * name makes the scan throw.
		 */
		public TreeElement<T> getElement(String name) {
			for (TreeElement<T> t : elements) {
				if (t.getName().equals(name)) {
					return t;
				}
			}
			return null;
		}
		
	}
	
	public static class TreeLeaf<T> extends TreeElement {
		
		private final T leaf;
		
		public TreeLeaf(String name, T leaf) {
			super(name);
			this.leaf = leaf;
		}
		
		public T getLeaf() {
			return leaf;
		}
	}

}
