/*
 * Presents the speed controller as a docking panel keyed "speed" and titled Speed. It cannot be
 * closed or maximized and auto-hides against the bottom edge.
 */
package com.welrania.via.gui.mainWindow;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.gui.SpeedController;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingConstants;

import java.awt.Component;

public class DockableSpeedController implements Dockable {

	private final DockKey key = new DockKey("speed");
	private final Component component;

	public DockableSpeedController(SpeedController component, ViaModelImpl model) {
		this.component = component;

		// additional dock info
		this.key.setName("Speed");
		this.key.setCloseEnabled(false);
		this.key.setMaximizeEnabled(false);
		// Uses the bottom edge, the same border the timeline panel hides to.
		this.key.setAutoHideBorder(DockingConstants.HIDE_BOTTOM);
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
