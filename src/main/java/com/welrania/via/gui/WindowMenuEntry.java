package com.welrania.via.gui;

import javax.swing.JFrame;

public interface WindowMenuEntry
{
	/**
	 * Window is not part of the typical workflow, e.g. debug frames or information windows.
	 */
	public boolean isTemporary();

	/**
	 * Name of the window displayed in the menu. 
	 */
	public String getName();

	/**
	 * Frame shown when this entry is chosen in the window menu.
	 */
	public JFrame getFrame();
}
