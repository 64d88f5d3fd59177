/*
 * Fills a Preferences object from the XML that PreferencesWriter produces. The parser reports each
 * element twice. startTag records state from attributes: a key, a parameter name, or a flag saying
 * which list or block is open. endTag then applies the element's text using that state and clears
 * it. Nested custom-data groups are rebuilt with currentGroup plus a stack of parent groups.
 * Unknown elements fall through both methods, so a missing element leaves the existing value in
 * prefs.
 */
package com.welrania.via.app.preferences;

import com.welrania.utils.xml.AbstractXmlParser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.config.Group;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Stack;

import org.xml.sax.Attributes;

public final class PreferencesReader {

	/** Prevent Instantiation */
	private PreferencesReader() {
	}

	public static void loadPrefs(Preferences prefs, BufferedReader reader) throws IOException {
		new PrefsXmlReader(prefs).parse(reader);
	}

	public static void loadPrefs(Preferences prefs, String filename) throws IOException {
		new PrefsXmlReader(prefs).parse(filename);
	}

	private static class PrefsXmlReader extends AbstractXmlParser {

		private final Preferences prefs;

		private String lastCrsName = null;

		private Group currentGroup = null;

		private String currentParamName = null;

		private final Stack<Group> groups = new Stack<Group>();

		private boolean isInWindowBounds = false;

		private String lastRecentPathKey = null;

		private String lastGenericSettingKey = null;

		private boolean recentFiles = false;

		private boolean recentData = false;

		public PrefsXmlReader(Preferences prefs) {
			this.prefs = prefs;
			setValidating(false);
		}

		@Override
		public void startTag(String name, Attributes atts, Stack<String> context) {

			if ("coordinateReferenceSystems".equals(name)) {
				// Clearing first makes the stored list replace the known CRS entries instead of
				// adding to them.
				prefs.removeAllKnownCrs();

			} else if ("toolsPrefs".equals(name)) {
				// group and param are only valid inside toolsPrefs. Anywhere else currentGroup is
				// null and they throw NullPointerException.
				currentGroup = prefs.getCustomData();

			} else if ("group".equals(name)) {
				// The parent is pushed before descending and popped at the group end tag. For
				// example, for toolsPrefs > group a > group b, the stack holds [root, a] while b
				// is current, and a becomes current again after b closes.
				groups.push(currentGroup);
				currentGroup = currentGroup.addGroup(atts.getValue("name"));

			} else if ("param".equals(name)) {
				currentParamName = atts.getValue("name");

			} else if ("windowBounds".equals(name)) {
				isInWindowBounds = true;

			} else if ("recentPath".equals(name)) {
				lastRecentPathKey = atts.getValue("key");

			} else if ("generic".equals(name)) {
				lastGenericSettingKey = atts.getValue("key");

			} else if ("recentFiles".equals(name)) {
				recentFiles = true;

			} else if ("recentData".equals(name)) {
				recentData = true;

			}

		}

		@Override
		public void endTag(String name, String content, Stack<String> context) {

			if ("fontname".equals(name)) {
				prefs.setFontname(content);

			} else if ("theme".equals(name)) {
				prefs.setTheme(content);

			} else if ("fontsize".equals(name)) {
				// Numeric tags go through Integer.parseInt or Long.parseLong, so empty or
				// non-numeric content throws NumberFormatException and ends the load.
				prefs.setFontsize(Integer.parseInt(content));

			} else if ("screenshotDirectory".equals(name)) {
				// These three tags feed the same recent-path map as recentPath, under fixed keys.
				prefs.setRecentPath("screenshots", content);

			} else if ("openSaveDirectory".equals(name)) {
				prefs.setRecentPath("openSave", content);

			} else if ("addDataDirectory".equals(name)) {
				prefs.setRecentPath("addData", content);

			} else if ("recentPath".equals(name)) {
				// The key comes from the start tag, and an element without a key attribute is
				// skipped. The reset stops the key from carrying over to a later element.
				if (lastRecentPathKey != null) {
					prefs.setRecentPath(lastRecentPathKey, content);
					lastRecentPathKey = null;
				}

			} else if ("file".equals(name)) {
				// The lists are written newest first, so each file is appended to keep that order.
				if (recentFiles) {
					prefs.getRecentFiles().add(content);
				}
				if (recentData) {
					prefs.getRecentData().add(content);
				}

			} else if ("recentFiles".equals(name)) {
				// Clearing the flag at the end of the list keeps later file elements out of this
				// list.
				recentFiles = false;

			} else if ("recentData".equals(name)) {
				recentData = false;

			} else if ("generic".equals(name)) {
				if (lastGenericSettingKey != null) {
					prefs.setGenericSetting(lastGenericSettingKey, content);
					lastGenericSettingKey = null;
				}

			} else if ("addDataFilter".equals(name)) {
				prefs.setLastAddDataFilter(content);

			} else if ("upgradeHint".equals(name)) {
				prefs.setLastUpgradeHint(Long.parseLong(content));

			} else if ("lastMaxMemory".equals(name)) {
				prefs.setLastMaxMemory(Long.parseLong(content));

			} else if ("confirmExit".equals(name)) {
				prefs.setAskBeforeQuit(Boolean.parseBoolean(content));

			} else if ("checkForUpdates".equals(name)) {
				prefs.setCheckForUpdates(Boolean.parseBoolean(content));

			} else if ("lastCheckedForUpdates".equals(name)) {
				prefs.setLastCheckedForUpdates(Long.parseLong(content));

			} else if ("ignoredUpdate".equals(name)) {
				prefs.setIgnoredUpdate(Long.parseLong(content));

			} else if ("name".equals(name) && "crs".equals(context.peek())) {
				lastCrsName = content;

			} else if ("description".equals(name) && "crs".equals(context.peek())) {
				prefs.addCrsToKnown(lastCrsName, content);

			} else if ("crs".equals(name)) {
				// The name is reset at each crs end, so a crs without a name does not reuse the
				// previous one.
				lastCrsName = null;

			} else if ("param".equals(name)) {
				currentGroup.addParam(currentParamName, content);
				currentParamName = null;

			} else if ("group".equals(name)) {
				currentGroup = groups.pop();

			} else if ("toolsPrefs".equals(name)) {
				// Closing toolsPrefs drops the group state, so a later group or param cannot
				// attach to custom data.
				currentGroup = null;
				groups.clear();

			} else if ("windowState".equals(name)) {
				prefs.setWindowState(Integer.parseInt(content));

			} else if ("dockingState".equals(name)) {
				prefs.setDockingState(content);

			} else if ("dialogsState".equals(name)) {
				WindowPosition.setAllWindowStates(content);

			} else if ("windowBounds".equals(name)) {
				isInWindowBounds = false;

			} else if ("x".equals(name) && isInWindowBounds) {
				// The first coordinate stores a new zero rectangle, so the four values may arrive
				// in any order and missing ones stay 0. The writer emits height before width.
				Rectangle r = prefs.getWindowBounds();
				if (r == null) {
					r = new Rectangle();
					prefs.setWindowBounds(r);
				}
				r.x = Integer.parseInt(content);

			} else if ("y".equals(name) && isInWindowBounds) {
				Rectangle r = prefs.getWindowBounds();
				if (r == null) {
					r = new Rectangle();
					prefs.setWindowBounds(r);
				}
				r.y = Integer.parseInt(content);

			} else if ("width".equals(name) && isInWindowBounds) {
				Rectangle r = prefs.getWindowBounds();
				if (r == null) {
					r = new Rectangle();
					prefs.setWindowBounds(r);
				}
				r.width = Integer.parseInt(content);

			} else if ("height".equals(name) && isInWindowBounds) {
				Rectangle r = prefs.getWindowBounds();
				if (r == null) {
					r = new Rectangle();
					prefs.setWindowBounds(r);
				}
				r.height = Integer.parseInt(content);

			}

		}

	}

}
