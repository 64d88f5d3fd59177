/*
 * Writes a Preferences object as pretty-printed XML under a preferences root, using the element
 * names PreferencesReader reads back. writePrefs emits the settings in a fixed order: simple
 * values, recent paths and lists, generic settings, window and docking state, update data,
 * optional window bounds, known CRS entries, and finally the custom-data tree. writeElement,
 * writeGroup and writeParam walk that tree recursively. Optional values are omitted rather than
 * written empty, so when read back they keep whatever prefs already held.
 */
package com.welrania.via.app.preferences;

import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PreferencesWriter {

	/** The logger. Never null. */
	private static final Logger log = LogManager.getLogger(PreferencesWriter.class);

	/** Prevent Instantiation */
	private PreferencesWriter() {
	}

	public static void writePrefs(Preferences prefs, BufferedWriter bf) throws IOException {
		new PrefsXmlWriter(prefs).writePrefs(bf);
	}

	private static class PrefsXmlWriter extends AbstractXmlWriter {

		private final Preferences prefs;

		public PrefsXmlWriter(Preferences prefs) {
			this.prefs = prefs;
			setPrettyPrint(true);
		}

		public void writePrefs(BufferedWriter out) throws IOException {

			log.info("Writing preferences...");

			this.writer = out;

			writeXmlHead();

			writeStartTag("preferences", null);

			writeStartTag("theme", null);
			writeContent(prefs.getTheme(), false);
			writeEndTag("theme");

			writeStartTag("fontname", null);
			writeContent(prefs.getFontname(), false);
			writeEndTag("fontname");

			writeStartTag("fontsize", null);
			writeContent(Integer.toString(prefs.getFontsize()), false);
			writeEndTag("fontsize");

			for (Map.Entry<String, String> e : prefs.getRecentPaths().entrySet()) {
				// Entries with a null path are left out. The key goes into the key attribute,
				// which the reader's lastRecentPathKey picks up.
				if (e.getValue() != null) {
					writeStartTag("recentPath", new XmlAttributes().add("key", e.getKey()));
					writeContent(e.getValue(), false);
					writeEndTag("recentPath");
				}
			}

			// The wrapper is written even when the list is empty. Files follow list order, and the
			// reader appends them in that same order.
			writeStartTag("recentFiles", null);
			for (String f : prefs.getRecentFiles()) {
				writeStartTag("file", null);
				writeContent(f, false);
				writeEndTag("file");
			}
			writeEndTag("recentFiles");

			writeStartTag("recentData", null);
			for (String f : prefs.getRecentData()) {
				writeStartTag("file", null);
				writeContent(f, false);
				writeEndTag("file");
			}
			writeEndTag("recentData");

			// Each generic setting becomes a generic element keyed by an attribute, and is
			// restored through setGenericSetting.
			for (Map.Entry<String, String> e : prefs.getGenericSettings().entrySet()) {
				writeStartTag("generic", new XmlAttributes().add("key", e.getKey()));
				writeContent(e.getValue(), false);
				writeEndTag("generic");
			}

			writeStartTag("addDataFilter", null);
			writeContent(prefs.getLastAddDataFilter(), false);
			writeEndTag("addDataFilter");

			writeStartTag("windowState", null);
			writeContent(Integer.toString(prefs.getWindowState()), false);
			writeEndTag("windowState");

			if (prefs.getDockingState() != null) {
				writeStartTag("dockingState", null);
				writeContent(prefs.getDockingState(), false);
				writeEndTag("dockingState");
			}

			writeStartTag("dialogsState", null);
			// Dialog positions come from static state in WindowPosition, not from prefs. The
			// reader hands them back through WindowPosition.setAllWindowStates.
			writeContent(WindowPosition.getAllWindowStates(), false);
			writeEndTag("dialogsState");

			// A value of 0 or less is not written, so reading the file leaves the upgrade hint
			// untouched.
			if (prefs.getLastUpgradeHint() > 0L) {
				writeStartTag("upgradeHint", null);
				writeContent(Long.toString(prefs.getLastUpgradeHint()), false);
				writeEndTag("upgradeHint");
			}

			writeStartTag("lastMaxMemory", null);
			writeContent(Long.toString(prefs.getLastMaxMemory()), false);
			writeEndTag("lastMaxMemory");

			writeStartTag("confirmExit", null);
			writeContent(Boolean.toString(prefs.isAskBeforeQuit()), false);
			writeEndTag("confirmExit");

			writeStartTag("checkForUpdates", null);
			writeContent(Boolean.toString(prefs.isCheckForUpdates()), false);
			writeEndTag("checkForUpdates");

			writeStartTag("lastCheckedForUpdates", null);
			writeContent(Long.toString(prefs.getLastCheckedForUpdates()), false);
			writeEndTag("lastCheckedForUpdates");

			writeStartTag("ignoredUpdate", null);
			writeContent(Long.toString(prefs.getIgnoredUpdate()), false);
			writeEndTag("ignoredUpdate");

			Rectangle bounds = prefs.getWindowBounds();
			// Without stored bounds the whole block is skipped. The reader creates its rectangle
			// only when a coordinate appears.
			if (bounds != null) {
				writeStartTag("windowBounds", null);

				writeStartTag("x", null);
				writeContent(Integer.toString(bounds.x), false);
				writeEndTag("x");

				writeStartTag("y", null);
				writeContent(Integer.toString(bounds.y), false);
				writeEndTag("y");

				writeStartTag("height", null);
				writeContent(Integer.toString(bounds.height), false);
				writeEndTag("height");

				writeStartTag("width", null);
				writeContent(Integer.toString(bounds.width), false);
				writeEndTag("width");

				writeEndTag("windowBounds");
			}

			// Name is written before description because the reader pairs each description with
			// the name seen before it in the same crs.
			writeStartTag("coordinateReferenceSystems", null);
			for (Preferences.KnownCrs c : prefs.getAllKnownCrs()) {
				writeStartTag("crs", null);

				writeStartTag("name", null);
				writeContent(c.getName(), false);
				writeEndTag("name");

				writeStartTag("description", null);
				writeContent(c.getDescription(), false);
				writeEndTag("description");

				writeEndTag("crs");
			}
			writeEndTag("coordinateReferenceSystems");

			writeStartTag("toolsPrefs", null);
			// Only the top-level elements of custom data are listed here; writeElement descends
			// into groups.
			for (Element e : prefs.getCustomData().getAllElements()) {
				writeElement(e);
			}
			writeEndTag("toolsPrefs");

			writeEndTag("preferences");

		}

		/**
		 * The group name goes in an attribute and the children are written inside it. For example,
		 * group a holding param p becomes a group element named a containing a param element named
		 * p, which the reader's group stack rebuilds.
		 */
		private void writeGroup(Group g) throws IOException {
			writeStartTag("group", new XmlAttributes().add("name", g.name));

			for (Element e : g.getAllElements()) {
				writeElement(e);
			}

			writeEndTag("group");
		}

		private void writeParam(Param p) throws IOException {
			// A parameter with a null value produces no element at all, so it is absent after
			// reading.
			if (p.value != null) {
				writeStartTag("param", new XmlAttributes().add("name", p.name));
				writeContent(p.value, false);
				writeEndTag("param");
			}
		}

		private void writeElement(Element e) throws IOException {
			// Elements that are neither a Group nor a Param are skipped without any output.
			if (e instanceof Group) {
				writeGroup((Group) e);

			} else if (e instanceof Param) {
				writeParam((Param) e);

			}
		}

	}

}
