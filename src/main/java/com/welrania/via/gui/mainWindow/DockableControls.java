/*
 * Wraps the given component as a fixed docking panel keyed "controls". It cannot be closed or
 * maximized and auto-hides against the right edge.
 */
package com.welrania.via.gui.mainWindow;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingConstants;

import java.awt.Component;

public class DockableControls implements Dockable {

	/**
	 * The key string identifies this dockable to the docking framework, so it must differ from the
	 * other panels' keys.
	 */
	private final DockKey key = new DockKey("controls");
	private final Component component;

	public DockableControls(Component component) {
		this.component = component;
		// additional dock info
		this.key.setName("Controls");
		this.key.setCloseEnabled(false);
		this.key.setMaximizeEnabled(false);
		this.key.setAutoHideBorder(DockingConstants.HIDE_RIGHT);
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
