/*
 * Docks the query control under key "query" as a panel titled Queries. It cannot be closed or
 * maximized, hides to the right edge and may be floated.
 */
package com.welrania.via.gui.mainWindow;

import com.welrania.via.gui.queries.QueryControl;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingConstants;

import java.awt.Component;

public class DockableQueries implements Dockable {

	private final DockKey key = new DockKey("query");
	private final Component component;

	public DockableQueries(QueryControl component) {
		this.component = component;
		// additional dock info
		this.key.setName("Queries");
		this.key.setCloseEnabled(false);
		this.key.setMaximizeEnabled(false);
		this.key.setAutoHideBorder(DockingConstants.HIDE_RIGHT);
		// Unlike the controls panel, this one can be dragged out into its own floating window.
		this.key.setFloatEnabled(true);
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
