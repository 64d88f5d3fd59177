/*
 * Sets icons in column 0 by the kind of renderer component: icon-aware components get the brush
 * icon and plain labels the magnifier icon. For a JXTree rendering a DialogTree leaf, it first
 * resets the tree's open, closed and leaf icons to Swing defaults. It then picks the leaf icon
 * from the nearest ancestor whose name is one of four known group names, walking up through the
 * model's parent map.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

import com.welrania.via.ViaResource;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;

import org.jdesktop.swingx.JXTree;
import org.jdesktop.swingx.decorator.AbstractHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.renderer.IconAware;

public class IconsHighlighter extends AbstractHighlighter {

	private final Icon brushIcon = ViaResource.getIcon(IconsHighlighter.class, "images/brush_small.png");
	private final Icon magnifierIcon = ViaResource.getIcon(IconsHighlighter.class, "images/magnifier.png");
	/**
	 * Taken once from a fresh DefaultTreeCellRenderer so they can be restored before each leaf is
	 * painted.
	 */
	private final Icon defaultOpenIcon;
	private final Icon defaultClosedIcon;
	private final Icon defaultLeafIcon;
	
	public IconsHighlighter() {
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		defaultOpenIcon = renderer.getDefaultOpenIcon();
		defaultClosedIcon = renderer.getDefaultClosedIcon();
		defaultLeafIcon = renderer.getDefaultLeafIcon();
	}
	
	@Override
	protected Component doHighlight(Component component,
			ComponentAdapter adapter) {
		
		if (adapter.column != 0) {
			return component;
		}
		
		// IconAware is tested first, so a component that is both IconAware and a JLabel gets the
		// brush icon.
		if (component instanceof IconAware) {
			((IconAware)component).setIcon(brushIcon);
		} else if (component instanceof JLabel) {
			((JLabel)component).setIcon(magnifierIcon);		
		} else if (component instanceof JXTree) {
			Object value = adapter.getValue();
			JXTree tree = (JXTree)component;
			if (value instanceof DialogTree.TreeLeaf) {
				TreeModel model = tree.getModel();
				// With any other model the tree's icons are left as they were.
				if (model instanceof DialogTreeTableModel) {
					DialogTreeTableModel<?> treeTableModel = (DialogTreeTableModel<?>)model;
					DialogTree.TreeElement<?> parent = treeTableModel.getParent(value);
					// The tree's icons are shared across rows, so they are reset for each leaf;
					// otherwise a leaf could keep the icon chosen for the one rendered before it.
					tree.setOpenIcon(defaultOpenIcon);
					tree.setClosedIcon(defaultClosedIcon);
					tree.setLeafIcon(defaultLeafIcon);
					// the leaf icon depends on the nearest known ancestor group
					while (parent != null) {
						String name = parent.getName();
						if ("Layers".equals(name)) {
							tree.setLeafIcon(brushIcon);
							parent = null;
						} else if ("Current Styles".equals(name)) {
							tree.setLeafIcon(brushIcon);
							parent = null;
						} else if ("Saved Styles".equals(name)) {
							tree.setLeafIcon(brushIcon);
							parent = null;
						} else if ("Views".equals(name)) {
							tree.setLeafIcon(magnifierIcon);
							parent = null;
						} else {
							// Example: for a leaf in group "A" inside "Views", "A" matches
							// nothing, so the walk moves to "Views" and picks the magnifier; if no
							// ancestor matches, it reaches the root's null parent and the default
							// leaf icon stays.
							parent = treeTableModel.getParent(parent);
						}
					}
				}
			}
		}
		
		return component;
	}
}
