/*
 * Docks the viewer as the main panel: it cannot be closed or auto-hidden, takes extra space when
 * the layout resizes, and copies each viewer status message into its title bar's info label.
 */
package com.welrania.via.gui.mainWindow;

import com.welrania.via.ViaViewer;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;

public class DockableVisView implements Dockable {

	private final DockKey key = new DockKey("vis");
	private final Component component;

	public DockableVisView(ViaViewer component) {
		this.component = component;
		// additional dock info
		this.key.setName("Viewer");
		this.key.setCloseEnabled(false);
		this.key.setAutoHideEnabled(false);

		// Set as "priority" dockable
		key.setResizeWeight(1);

		// Statuses go through DockUtils, which looks up the current title bar on each call, so
		// updates still arrive after the view is moved or re-tabbed.
		component.addStatusListener(new ViaViewer.StatusListener() {
			@Override
			public void newStatus(String status) {
				DockUtils.setTitleInfo(DockableVisView.this, status);
			}
		});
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
