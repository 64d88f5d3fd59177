/*
 * Holds the user settings in memory: theme and font, window layout, recent files and data, recent
 * paths, generic key-value settings, update-check values and a list of named coordinate reference
 * systems. Most fields are read and written through plain getters and setters. The recent-file
 * list, the recent-data list and the known CRS list instead notify their own listeners after each
 * change. Recent lists are kept most-recent-first and capped in length. Getters for lists and maps
 * return the live collections, except getAllKnownCrs, which wraps its list read-only.
 */
package com.welrania.via.app.preferences;

import com.welrania.via.io.config.Group;
import com.welrania.via.utils.ViaEventListener;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

public class Preferences {

    /**
     * Defaults used until a setter replaces them.
     */
    private String theme = "System";
    private String fontname = "Arial";
    private int fontsize = 14;

    /**
     * Seeded with three entries by the constructor; getKnownCrs and removeCrsFromKnown look
     * entries up by name, and descriptions hold identifiers such as "EPSG:4326".
     */
    private final List<KnownCrs> knownCrs = new ArrayList<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireKnownCrsChanged is
     * iterating, without a ConcurrentModificationException.
     */
    private final List<KnownCrsChangeListener> crsChangeListeners = new CopyOnWriteArrayList<>();

    private String lastAddDataFilter = "xml";

    /**
     * Created once and always returned by getCustomData, so every caller works on the same group,
     * named "toolsPrefs".
     */
    private final Group customData = new CustomDataGroup();

    /**
     * Starts as JFrame.NORMAL; windowBoundary stays null until setWindowBounds is called, so
     * readers of getWindowBounds must handle null.
     */
    private int windowState = JFrame.NORMAL;
    private Rectangle windowBoundary = null;

    private String dockingState = null;

    /**
     * Holds -1 until a value is set.
     */
    private long lastUpgradeHint = -1;

    /**
     * Keys name a purpose; the constructor stores "" under "screenshots", so
     * getRecentPath("screenshots") returns "" instead of null.
     */
    private final Map<String, String> recentPaths = new HashMap<>();

    private final Map<String, String> genericSetting = new HashMap<>();

    private final List<String> recentFiles = new ArrayList<>();
    private final List<String> recentData = new ArrayList<>();

    /**
     * The update values below start at 0 and are only stored and returned here.
     */
    private long lastMaxMemory = 0;

    private boolean checkForUpdates = true;
    private boolean askBeforeQuit = true;
    private long lastCheckedForUpdates = 0;
    private long ignoredUpdate = 0;

    /**
     * Each listener is called with null, because these events carry no payload.
     */
    private final List<ViaEventListener<Void>> recentFilesListeners = new ArrayList<>();
    private final List<ViaEventListener<Void>> recentDataListeners = new ArrayList<>();

    /**
     * Seeds the default CRS entries and the empty screenshots path, so a new instance is usable
     * before any saved settings are applied.
     */
    public Preferences () {

        knownCrs.add(new KnownCrs("WGS84", "EPSG:4326"));
        knownCrs.add(new KnownCrs("CH1903 LV03", "EPSG:21781"));
        knownCrs.add(new KnownCrs("DHDN GK4", "EPSG:31464"));

        recentPaths.put("screenshots", "");
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getFontname() {
        return fontname;
    }

    void setFontname(String fontname) {
        this.fontname = fontname;
    }

    public int getFontsize() {
        return fontsize;
    }

    /*package*/ void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    /*package*/ String getLastAddDataFilter () {
        return lastAddDataFilter;
    }

    public void setLastAddDataFilter (String filter) {
        lastAddDataFilter = filter;
    }

    public void setWindowState (int windowState) {
        this.windowState = windowState;
    }

    public int getWindowState () {
        return windowState;
    }

    public void setWindowBounds (Rectangle bounds) {
        windowBoundary = bounds;
    }

    public Rectangle getWindowBounds () {
        return windowBoundary;
    }

    public String getDockingState() {
        return dockingState;
    }

    public void setDockingState(String dockingState) {
        this.dockingState = dockingState;
    }

    public long getLastUpgradeHint () {return lastUpgradeHint;}

    public void setLastUpgradeHint (long lastUpgradeHint) {
        this.lastUpgradeHint = lastUpgradeHint;
    }

    public List<String> getRecentFiles() {
        return recentFiles;
    }

    /**
     * Removing before inserting keeps each file at most once and moves it to the front, e.g. [a,
     * b, c] plus b gives [b, a, c]. Each call adds only one entry, so dropping index 10 once
     * brings an 11-entry list back to 10 by discarding the oldest.
     */
    public void addRecentFile(String recentFile) {
        recentFiles.remove(recentFile);
        recentFiles.add(0, recentFile);

        if (this.recentFiles.size() > 10) {
            this.recentFiles.remove(10);
        }

        // Listeners run after the list is updated, so they see the new order.
        for (ViaEventListener<Void> l : recentFilesListeners) {
            l.handleEvent(null);
        }
    }

    public void addRecentFilesListener (ViaEventListener<Void> listener) {
        this.recentFilesListeners.add(listener);
    }

    /**
     * Listeners are notified even when the list was already empty.
     */
    public void clearRecentFiles () {
        recentFiles.clear();
        for (ViaEventListener<Void> l : recentFilesListeners) {
            l.handleEvent(null);
        }
    }

    public List<String> getRecentData() {
        return recentData;
    }

    /**
     * Same move-to-front rule as addRecentFile, but capped at 15: the entry at index 15, the
     * oldest, is dropped when a sixteenth arrives.
     */
    public void addRecentData(String recentData) {
        this.recentData.remove(recentData);
        this.recentData.add(0, recentData);

        if (this.recentData.size() > 15) {
            this.recentData.remove(15);
        }

        for (ViaEventListener<Void> l : recentDataListeners) {
            l.handleEvent(null);
        }
    }

    public void addRecentDataListener (ViaEventListener<Void> listener) {
        this.recentDataListeners.add(listener);
    }

    public void clearRecentData () {
        recentData.clear();
        for (ViaEventListener<Void> l : recentDataListeners) {
            l.handleEvent(null);
        }
    }

    /**
     * Returns an unmodifiable view of the known CRS list.
     */
    public List<KnownCrs> getAllKnownCrs() {
        // Later additions and removals show through this view, because it wraps the live list
        // rather than a copy.
        return Collections.unmodifiableList(knownCrs);
    }

    /**
     * Appends without a duplicate check; if the name already exists, getKnownCrs keeps returning
     * the earlier entry, because it stops at the first match.
     */
    public KnownCrs addCrsToKnown(String name, String identifier) {

        KnownCrs crs = new KnownCrs(name, identifier);

        knownCrs.add(crs);

        fireKnownCrsChanged();

        return crs;
    }

    public KnownCrs getKnownCrs(String name) {

        // Case-sensitive exact match on the name; returns null when no entry matches, and also
        // when the list is empty.
        for (KnownCrs e : knownCrs) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Try to find the known CRS for the given search string. It will
     * look into the name as well as into the description (typically the
     * EPSG code, like "EPSG:21781"), ignoring case.
     *
     * @param crs The CRS name or description.
     * @return The CRS found. Null signals that nothing was found.
     */
    public KnownCrs findKnownCrs(String crs) {
        // Entries are scanned in list order, and each entry's name is tested before its
        // description, so the first entry matching either one wins; for example, "epsg:21781"
        // finds the default CH1903 LV03 entry through its description.
        for (KnownCrs e : knownCrs) {
            if (e.getName().equalsIgnoreCase(crs)) {
                return e;
            }
            if (e.getDescription().equalsIgnoreCase(crs)) {
                return e;
            }
        }
        return null;
    }

    /* package */ void removeCrsFromKnown(String name) {

        // Only the first entry with that name is removed, and listeners hear of it only if
        // something was actually removed.
        KnownCrs entry = null;
        for (KnownCrs e : knownCrs) {
            if (e.getName().equals(name)) {
                entry = e;
                break;
            }
        }
        if (entry != null) {
            knownCrs.remove(entry);
            fireKnownCrsChanged();
        }

    }

    /*package*/ void removeAllKnownCrs() {
        // Fires even when the list was already empty.
        knownCrs.clear();
        fireKnownCrsChanged();
    }

    public interface KnownCrsChangeListener {
        void knownCrsChanged(KnownCrsChangedEvent event);
    }

    public void addKnownCrsChangeListener(KnownCrsChangeListener listener) {
        crsChangeListeners.add(listener);
    }

    public void removeKnownCrsChangeListener(KnownCrsChangeListener listener) {
        crsChangeListeners.remove(listener);
    }

    /**
     * Wraps the list it is given in an unmodifiable view; fireKnownCrsChanged passes the live
     * list, so a listener sees the list's current state, not a snapshot.
     */
    public static final class KnownCrsChangedEvent {

        private final List<KnownCrs> knownCrs;

        KnownCrsChangedEvent(List<KnownCrs> knownCrs) {
            this.knownCrs = Collections.unmodifiableList(knownCrs);
        }

        public List<KnownCrs> getKnownCrs() {
            return knownCrs;
        }
    }

    /*package*/ void fireKnownCrsChanged() {
        // One event object is shared by all listeners for this change.
        KnownCrsChangedEvent e = new KnownCrsChangedEvent(knownCrs);
        for (KnownCrsChangeListener listener : crsChangeListeners) {
            listener.knownCrsChanged(e);
        }
    }

    /**
     * Named CRS entry. Its name and description can be changed through package-private setters.
     * equals compares both fields null-safely, and toString shows only the name.
     */
    public static final class KnownCrs {

        private String name;
        private String description;

        public KnownCrs(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        /*package*/ void setName(String name) {
            this.name = name;
        }


        public String getDescription() {
            return description;
        }

        /*package*/ void setDescription(String description) {
            this.description = description;
        }


        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof KnownCrs))
                return false;

            KnownCrs o = (KnownCrs) other;

            if (!Objects.equals(name, o.name))
                return false;

            if (!Objects.equals(description, o.description))
                return false;

            return true;
        }
    }

    public Group getCustomData (){
        return customData;
    }

    /**
     * Exists only to fix the group name to "toolsPrefs".
     */
    private static final class CustomDataGroup extends Group {
        CustomDataGroup() {
            super ("toolsPrefs");
        }
    }

    /**
     * Returns the requested recent path, or null if the path is not set.
     */
    public String getRecentPath (String key) {
        return recentPaths.get(key);
    }

    public void setRecentPath (String key, String path){
        recentPaths.put(key, path);
    }

    /*package*/ Map<String, String> getRecentPaths() {
        return recentPaths;
    }

    /**
     * Returns null for keys that were never set.
     */
    public String getGenericSetting (String key){
        return genericSetting.get(key);
    }

    public void setGenericSetting (String key, String value){
        genericSetting.put(key, value);
    }

    /*package*/ Map<String, String> getGenericSettings (){
        return genericSetting;
    }

    public void setLastMaxMemory (long lastMaxMemory) {
        this.lastMaxMemory = lastMaxMemory;
    }

    public long getLastMaxMemory() {
        return lastMaxMemory;
    }

    /*package*/ void setCheckForUpdates (boolean checkForUpdates){
        this.checkForUpdates = checkForUpdates;
    }

    public boolean isCheckForUpdates (){
        return checkForUpdates;
    }

    /*package*/ void setAskBeforeQuit (boolean askBeforeQuit){
        this.askBeforeQuit = askBeforeQuit;
    }
    public boolean isAskBeforeQuit (){
        return askBeforeQuit;
    }

    public void setLastCheckedForUpdates (long lastChecked){
        lastCheckedForUpdates = lastChecked;
    }

    public long getLastCheckedForUpdates() {
        return lastCheckedForUpdates;
    }

    public long getIgnoredUpdate() {
        return ignoredUpdate;
    }

    public void setIgnoredUpdate(long ignoredUpdate) {
        this.ignoredUpdate = ignoredUpdate;
    }
}
