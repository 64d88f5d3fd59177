package com.welrania.via.tools;

import com.welrania.via.ViaDrawer;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A tool registered with the model: it adds entries to the Tools menu (or menus of its own to the
 * menu bar), may draw before and after the layers of every frame, and keeps its settings in the
 * project file.
 */
public interface ViaTool {

	/** Entries for the Tools menu; null for none. */
	JMenuItem[] getMenuEntries();

	/** Menus for the menu bar; null for none. */
	JMenu[] getMenus();

	/** Called before the layers of a frame are drawn. */
	void beforeDisplay(ViaDrawer drawer);

	/** Called after the layers of a frame are drawn. */
	void afterDisplay(ViaDrawer drawer);

	/** Stores the tool's settings in the project being saved. */
	void save(SaveHelper saveHelper);

	/** Restores the tool's settings from the project being opened. */
	void load(LoadHelper loadHelper);

	/** Returns to the state without a project, for example when a new project starts. */
	void reset();
}
