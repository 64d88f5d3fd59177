/*
 * Docks a toolbar component under key "toolbar" as a fixed panel that hides to the top edge.
 */
package com.welrania.via.gui.mainWindow;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingConstants;

import java.awt.Component;

public class DockableToolbar implements Dockable {

	private final DockKey key = new DockKey("toolbar");
	private final Component component;

	public DockableToolbar(Component component) {
		this.component = component;
		// An empty name leaves the title bar text blank.
		this.key.setName("");
		this.key.setCloseEnabled(false);
		this.key.setMaximizeEnabled(false);
		this.key.setAutoHideBorder(DockingConstants.HIDE_TOP);
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public DockKey getDockKey() {
		return key;
	}
}
