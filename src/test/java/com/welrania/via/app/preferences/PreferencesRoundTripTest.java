/*
 * Checks that preferences survive a round trip and reach the options panel. The first test sets
 * many values, writes them to an XML file with PreferencesWriter, reads them into a fresh
 * Preferences with PreferencesReader and compares each one. The values include recent lists,
 * window geometry, known coordinate systems and nested custom groups. The second test builds the
 * general preferences panel on the event thread and checks the font size its editable combo box
 * shows.
 */
package com.welrania.via.app.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.TestDialogs;
import com.welrania.via.io.config.Group;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Preferences written as {@code Via.savePreferences} writes them and read back as the start reads
 * them.
 */
class PreferencesRoundTripTest {

	@Test
	void preferencesWrittenAndReadBackKeepTheirValues(@TempDir Path dir) throws Exception {
		Preferences prefs = new Preferences();
		prefs.setTheme("dark");
		prefs.setFontname("Inconsolata");
		prefs.setFontsize(11);
		// The ampersand has a special meaning in XML, and the value has to come back unchanged.
		prefs.setRecentPath("openSave", "/data/a & b");
		prefs.addRecentFile("/data/first.via");
		prefs.addRecentFile("/data/second.via");
		prefs.addRecentData("/data/network.xml");
		prefs.addRecentData("/data/events.xml.gz");
		prefs.setGenericSetting("autocreateLayers", "true;com.welrania.via.layers.network.NetworkLayerFactory");
		prefs.setLastAddDataFilter("shp");
		prefs.setWindowState(Frame.MAXIMIZED_BOTH);
		prefs.setWindowBounds(new Rectangle(10, 20, 800, 600));
		// The docking state is itself XML with a line break, stored as one value.
		prefs.setDockingState("<DockingDesktop version=\"2.1\">\n<Split orientation=\"1\"/>\n</DockingDesktop>");
		prefs.setLastUpgradeHint(1700000000000L);
		// 4096 << 20 is 4,294,967,296 bytes (4096 MB), above Integer.MAX_VALUE, so the long has to
		// survive the write and read in full.
		prefs.setLastMaxMemory(4096L << 20);
		prefs.setAskBeforeQuit(false);
		prefs.setCheckForUpdates(false);
		prefs.setLastCheckedForUpdates(1700000001000L);
		prefs.setIgnoredUpdate(1234);
		// One coordinate system is removed and another added; line by line, the whole map is
		// compared after reading.
		prefs.removeCrsFromKnown("DHDN GK4");
		prefs.addCrsToKnown("UTM 32N", "EPSG:32632");
		// A custom group with a boolean parameter and a nested group, read back through get and
		// cast to Group.
		Group export = prefs.getCustomData().addGroup("multiFormatExport");
		export.addParam("savePdf", false);
		export.addGroup("nested").addParam("size", "3");

		String filename = dir.resolve("preferences.xml").toString();
		// Try-with-resources closes the writer, flushing the file, before the reader opens it.
		try (BufferedWriter writer = IOUtils.getBufferedWriter(filename)) {
			PreferencesWriter.writePrefs(prefs, writer);
		}
		Preferences read = new Preferences();
		try (BufferedReader reader = IOUtils.getBufferedReader(filename)) {
			PreferencesReader.loadPrefs(read, reader);
		}

		assertEquals("dark", read.getTheme());
		assertEquals("Inconsolata", read.getFontname());
		assertEquals(11, read.getFontsize());
		assertEquals("/data/a & b", read.getRecentPath("openSave"));
		// Recent lists come back newest first: second.via was added last and leads the list.
		assertEquals(List.of("/data/second.via", "/data/first.via"), read.getRecentFiles());
		assertEquals(List.of("/data/events.xml.gz", "/data/network.xml"), read.getRecentData());
		assertEquals("true;com.welrania.via.layers.network.NetworkLayerFactory", read.getGenericSetting("autocreateLayers"));
		assertEquals("shp", read.getLastAddDataFilter());
		assertEquals(Frame.MAXIMIZED_BOTH, read.getWindowState());
		assertEquals(new Rectangle(10, 20, 800, 600), read.getWindowBounds());
		assertEquals(prefs.getDockingState(), read.getDockingState());
		assertEquals(1700000000000L, read.getLastUpgradeHint());
		assertEquals(4096L << 20, read.getLastMaxMemory());
		assertFalse(read.isAskBeforeQuit());
		assertFalse(read.isCheckForUpdates());
		assertEquals(1700000001000L, read.getLastCheckedForUpdates());
		assertEquals(1234, read.getIgnoredUpdate());
		assertEquals(prefs.getAllKnownCrs(), read.getAllKnownCrs());
		Group readExport = (Group) read.getCustomData().get("multiFormatExport");
		// The default true makes the check meaningful: false can only come from the stored value.
		assertFalse(readExport.getBooleanParamValue("savePdf", true));
		assertEquals("3", ((Group) readExport.get("nested")).getParamValue("size"));
	}

	@Test
	void optionsShowAFontSizeTypedBefore() throws Exception {
		Preferences prefs = new Preferences();
		prefs.setFontsize(13);
		// as Via.run registers it after reading the preferences
		GeneralPreferencesPanel[] general = new GeneralPreferencesPanel[1];
		// Built on the event thread; the one-element array carries the panel out of the lambda,
		// which cannot assign a local variable.
		SwingUtilities.invokeAndWait(() -> general[0] = new GeneralPreferencesPanel(prefs, null, null));
		JComboBox<?> size = TestDialogs.find(general[0], JComboBox.class, JComboBox::isEditable);
		// The box holds the size as the string "13", so it is compared to a string, not to an int.
		assertEquals("13", size.getSelectedItem());
	}
}
