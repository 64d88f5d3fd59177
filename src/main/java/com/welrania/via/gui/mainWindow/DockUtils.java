/*
 * Finds the title bar currently holding a dockable and, when it is an InfoLabelDockViewTitleBar,
 * sets its info text or adds and removes extra head components there. Added components are also
 * recorded per dockable in a static map. restoreTitleComponents uses that map to re-attach them
 * after tab panes have replaced the title bars. The map is static and shared by every caller.
 */
package com.welrania.via.gui.mainWindow;

import com.vlsolutions.swing.docking.AutoHideExpandPanel;
import com.vlsolutions.swing.docking.DockTabbedPane;
import com.vlsolutions.swing.docking.DockView;
import com.vlsolutions.swing.docking.DockViewAsTab;
import com.vlsolutions.swing.docking.DockViewTitleBar;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableContainer;
import com.vlsolutions.swing.docking.DockingUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public abstract class DockUtils {
	/**
	 * Each list keeps components in the order they were added; a component added twice appears
	 * twice.
	 */
	private static final Map<Dockable, List<JComponent>> titleComponents = new HashMap<Dockable, List<JComponent>>();

	public static void setTitleInfo(Dockable dockable, String info) {
		DockableContainer c = DockingUtilities.findDockableContainer(dockable);
		DockViewTitleBar titleBar = null;
		if (c instanceof DockView) {
			titleBar = ((DockView) c).getTitleBar();
		} else if (c instanceof AutoHideExpandPanel) {
			titleBar = ((AutoHideExpandPanel) c).getTitleBar();
		} else if (c instanceof DockViewAsTab) {
			titleBar = ((DockViewAsTab) c).getTitleBar();
		} else if (c instanceof DockTabbedPane) {
			// NO title bar for tab panes
		}
		// Tab panes, other container types and a container that is not found all leave titleBar
		// null, so the instanceof check fails and the call does nothing.
		if (titleBar instanceof InfoLabelDockViewTitleBar) {
			((InfoLabelDockViewTitleBar) titleBar).setInfoText(info);
		}
	}

	public static void addTitleComponent(Dockable dockable, JComponent component) {
		DockableContainer c = DockingUtilities.findDockableContainer(dockable);
		DockViewTitleBar titleBar = null;
		if (c instanceof DockView) {
			titleBar = ((DockView) c).getTitleBar();
		} else if (c instanceof AutoHideExpandPanel) {
			titleBar = ((AutoHideExpandPanel) c).getTitleBar();
		} else if (c instanceof DockViewAsTab) {
			titleBar = ((DockViewAsTab) c).getTitleBar();
		} else if (c instanceof DockTabbedPane) {
			// NO title bar for tab panes
		}
		if (titleBar instanceof InfoLabelDockViewTitleBar) {
			((InfoLabelDockViewTitleBar) titleBar).addHeadComponent(component);
			// A component is recorded only when it was actually attached, so a later restore
			// re-adds only components that had a title bar to go to.
			getListForDockable(dockable).add(component);
		}
	}
	
	public static void removeTitleComponent(Dockable dockable, JComponent component) {
		DockableContainer c = DockingUtilities.findDockableContainer(dockable);
		DockViewTitleBar titleBar = null;
		if (c instanceof DockView) {
			titleBar = ((DockView) c).getTitleBar();
		} else if (c instanceof AutoHideExpandPanel) {
			titleBar = ((AutoHideExpandPanel) c).getTitleBar();
		} else if (c instanceof DockViewAsTab) {
			titleBar = ((DockViewAsTab) c).getTitleBar();
		} else if (c instanceof DockTabbedPane) {
			// NO title bar for tab panes
		}
		if (titleBar instanceof InfoLabelDockViewTitleBar) {
			((InfoLabelDockViewTitleBar) titleBar).removeHeadComponent(component);
			// List.remove drops only the first matching entry; if nothing was recorded,
			// getListForDockable first creates an empty list.
			getListForDockable(dockable).remove(component);
		}
		// Revalidates any title bar type, not just the info variant, so the layout reflows after
		// the removal.
		if (titleBar != null) {
			titleBar.revalidate();
		}
	}

	/**
	 * Call after tab panes are being created (removes title bar, which we need for components)
	 */
	public static void restoreTitleComponents() {
		// Copies and clears the map first because addTitleComponent records each component again.
		// Adding to the live map while iterating it would throw ConcurrentModificationException. A
		// component whose dockable still has no info title bar is not re-recorded, so it drops out
		// of the map.
		Map<Dockable, List<JComponent>> components = new HashMap<Dockable, List<JComponent>>(titleComponents);
		titleComponents.clear();

		for (Map.Entry<Dockable, List<JComponent>> e : components.entrySet()) {
			final Dockable dock = e.getKey();
			for (JComponent component : e.getValue()) {
				addTitleComponent(dock, component);
			}
		}
	}

	/**
	 * Creates the list on first use, so callers never receive null.
	 */
	private static List<JComponent> getListForDockable(Dockable dockable) {
		List<JComponent> list = titleComponents.get(dockable);
		if (list == null) {
			list = new ArrayList<JComponent>(5);
			titleComponents.put(dockable, list);
		}
		return list;
	}
}
