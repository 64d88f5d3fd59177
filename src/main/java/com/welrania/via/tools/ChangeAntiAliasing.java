/*
 * Adds a checkbox menu entry that switches smoothing on the drawer's graphics and then asks the
 * painter to redraw. The choice is stored as the "antialiasing" config parameter, and loading it
 * sets the flag, the checkbox and smoothing again.
 */
package com.welrania.via.tools;

import com.welrania.via.ViaDrawer;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Tell to use AntiAliasing or not.
 */
public class ChangeAntiAliasing implements ViaTool {

	private final ViaDrawer drawer;
	/**
	 * Mirrors the checkbox state; it starts false, which matches the item being created unchecked.
	 */
	private boolean isSmoothing = false;
	private final JCheckBoxMenuItem menuItem;
	
	public ChangeAntiAliasing(final ViaDrawer drawer) {
		this.drawer = drawer;
		
		menuItem = new JCheckBoxMenuItem("Use AntiAliasing");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Flips its own flag rather than reading the checkbox, then sets the checkbox so
				// the two stay in step.
				isSmoothing = !isSmoothing;
				if(isSmoothing) {
					ChangeAntiAliasing.this.drawer.getPGraphics().smooth();
					menuItem.setState(true);
				}
				else {
					ChangeAntiAliasing.this.drawer.getPGraphics().noSmooth();
					menuItem.setState(false);
				}
				// The redraw makes the new setting show at once.
				ChangeAntiAliasing.this.drawer.getPainter().requestRedraw();
			}
		});
	}
	
	@Override
	public JMenuItem[] getMenuEntries() {
		return new JMenuItem[] { menuItem };
	}
	
	@Override
	public JMenu[] getMenus() {
		return null;
	}
	
	public void afterDisplay(final ViaDrawer drawer) {
		// don't care
	}

	public void beforeDisplay(final ViaDrawer drawer) {
		// don't care
	}
	
	public void save(final SaveHelper saveHelper) {
		saveHelper.getConfigGroup().addParam("antialiasing", Boolean.toString(isSmoothing));
	}
	
	public void load(final LoadHelper loadHelper) {
		// parseBoolean gives false for a missing or non-"true" value, so anti-aliasing stays off
		// in that case.
		isSmoothing = Boolean.parseBoolean(loadHelper
				.getConfigGroup().getParamValue("antialiasing"));
		menuItem.setState(isSmoothing);
		if(isSmoothing) {
			drawer.getPGraphics().smooth();
		}
	}
	
	public void reset() {
		
	}

}
