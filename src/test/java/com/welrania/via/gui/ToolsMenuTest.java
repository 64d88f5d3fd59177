/*
 * Builds a Tools menu next to a Help menu in a menu bar and hands both to
 * ToolsMenuManager.integrateMenus. It then registers three export tools with the model's registry
 * and checks the Tools menu's entries in order. The expected list has four entries for three
 * tools, with a single separator after the first.
 */
package com.welrania.via.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.ViaModelImpl;
import com.welrania.via.ViaViewer;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.tools.PdfExport;
import com.welrania.via.tools.ScreenshotRecorder;
import com.welrania.via.tools.multiformat.MultiFormatExporter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class ToolsMenuTest {

	/** The Tools menu set up as {@code Via.initTools} does, then the export tools registered as {@code Via.loadTools} does. */
	@Test
	void eachToolShowsItsEntriesOnce() {
		Preferences prefs = new Preferences();
		ViaModelImpl model = new ViaModelImpl(900, 550, prefs);
		ViaViewer view = new ViaViewer(model, prefs);
		JMenu toolsMenu = new JMenu("Tools");
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(toolsMenu);
		menuBar.add(new JMenu("Help"));
		// The menus are wired up before any tool is registered, so the entries checked below come
		// from registrations made after integration.
		ToolsMenuManager.integrateMenus(model, toolsMenu, menuBar);

		model.registry().register(new PdfExport(view, model));
		model.registry().register(new ScreenshotRecorder(view, model));
		model.registry().register(new MultiFormatExporter(view, model));

		List<String> entries = new ArrayList<>();
		for (Component c : toolsMenu.getMenuComponents()) {
			// Components that are not menu items, such as separators, are recorded as "-", so the
			// expected list also fixes where each separator falls.
			entries.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
		}
		assertEquals(List.of("Save Screenshot as PDF…", "-", "Start Recording Screenshots", "Save Screenshot…"), entries);
	}
}
