/*
 * Plugs into the docking framework so each title bar it creates is an InfoLabelDockViewTitleBar,
 * the type DockUtils works with.
 */
package com.welrania.via.gui.mainWindow;

import com.vlsolutions.swing.docking.DefaultDockableContainerFactory;
import com.vlsolutions.swing.docking.DockViewTitleBar;

public class CustomDockableContainerFactory extends DefaultDockableContainerFactory {
	@Override
	public DockViewTitleBar createTitleBar() {
		return new InfoLabelDockViewTitleBar();
	}
}
