/*
 * Loads user-defined web map styles from the preferences' custom data into the model's registry,
 * and writes them back. loadCustomStyles reads the "webmap.customMaps" group, where each child
 * group carries a "type" param and the fields needed to build a CustomMapStyle ("tms") or a
 * CustomWmsMapStyle ("wms"). When that group is absent, it falls back to loadOldStyles, which
 * reads plain URL lists under "webmap.customTmsURLs" and "webmap.customWmsURLs". saveCustomStyles
 * always creates "webmap.customMaps", so once a save has run, later loads take the new path and
 * the older keys are no longer read.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;

public class WebMapUtils {
    /**
     * The entries found under the key and its "list" child are cast straight to Group, so both
     * must hold groups.
     */
    public static void loadCustomStyles(ViaModel model) {
        Preferences prefs = model.getPreferences();
        Group customUrls = (Group) prefs.getCustomData().get("webmap.customMaps");
        // The older URL lists are read only when the new-format group is missing entirely; a
        // present but empty group loads nothing.
        if (customUrls == null) {
            loadOldStyles(model);
            return;
        }
        Group list = (Group) customUrls.get("list");
        // A group without a "list" child registers nothing and does not fall back to the older
        // keys.
        if (list == null) {
            return;
        }
        for (Element element : list.getAllElements()) {
            Group group = (Group) element;
            String type = group.getParamValue("type");
            // Entries whose type is missing or is neither "tms" nor "wms" are skipped without
            // error; the two branches read the same params, except that only wms entries carry
            // "layer".
            if ("tms".equals(type)) {
                String key = group.getParamValue("key");
                String name = group.getParamValue("name");
                String url = group.getParamValue("url");
                String attribution = group.getParamValue("attribution");
                CustomMapStyle style = new CustomMapStyle(key, name, url, attribution);
                model.registry().register(style);
            } else if ("wms".equals(type)) {
                String key = group.getParamValue("key");
                String name = group.getParamValue("name");
                String url = group.getParamValue("url");
                String layer = group.getParamValue("layer");
                String attribution = group.getParamValue("attribution");
                CustomWmsMapStyle style = new CustomWmsMapStyle(key, name, url, layer, attribution);
                model.registry().register(style);
            }
        }
    }
    /**
     * Every element of each list is taken as a Param whose value is a URL. The instanceof checks
     * make a missing key or a non-group entry load nothing rather than throw.
     */
    private static void loadOldStyles(ViaModel model) {
        Preferences prefs = model.getPreferences();
        Element customUrls = prefs.getCustomData().get("webmap.customTmsURLs");
        Element list = customUrls instanceof Group ? ((Group)customUrls).get("list") : null;
        if (list instanceof Group) {
            for (Element e : ((Group)list).getAllElements()) {
                String url = ((Param)e).value;
                CustomMapStyle style = new CustomMapStyle(url);
                model.registry().register(style);
            }
        }
        customUrls = prefs.getCustomData().get("webmap.customWmsURLs");
        list = customUrls instanceof Group ? ((Group)customUrls).get("list") : null;
        if (list instanceof Group) {
            for (Element e : ((Group)list).getAllElements()) {
                String url = ((Param)e).value;
                // WMS styles here get an empty string as the second argument, since the old format
                // stored only the URL.
                CustomWmsMapStyle style = new CustomWmsMapStyle(url, "");
                model.registry().register(style);
            }
        }
    }

    /**
     * Mirrors loadCustomStyles: it writes the same param names and type tags that the loader reads
     * back.
     */
    public static void saveCustomStyles(ViaModel model) {
        Preferences prefs = model.getPreferences();
        Group customUrls = (Group) prefs.getCustomData().get("webmap.customMaps");
        if (customUrls == null) {
            customUrls = prefs.getCustomData().addGroup("webmap.customMaps");
        }
        Group list = (Group) customUrls.get("list");
        if (list == null) {
            list = customUrls.addGroup("list");
        }
        // Clearing first makes the saved list match the registry exactly; without it, styles
        // removed since the last save would reappear on the next load.
        list.clear();
        // i counts every WebMapStyle, including ones that are not saved, so child names can skip
        // numbers: a registry order of TMS, built-in, WMS yields groups "1" and "3". The loader
        // ignores these names and only iterates the children.
        int i = 0;
        for (WebMapStyle style : model.registry().findAll(WebMapStyle.class)) {
            i++;
            if (style instanceof CustomMapStyle) {
                CustomMapStyle custom = (CustomMapStyle) style;
                Group group = list.addGroup(Integer.toString(i));
                group.addParam("type", "tms");
                group.addParam("key", custom.getKey());
                group.addParam("name", custom.getName());
                group.addParam("url", custom.getUrl());
                group.addParam("attribution", custom.getAttribution());
            } else if (style instanceof CustomWmsMapStyle) {
                CustomWmsMapStyle custom = (CustomWmsMapStyle) style;
                Group group = list.addGroup(Integer.toString(i));
                group.addParam("type", "wms");
                group.addParam("key", custom.getKey());
                group.addParam("name", custom.getName());
                group.addParam("url", custom.getUrl());
                group.addParam("layer", custom.getLayer());
                group.addParam("attribution", custom.getAttribution());
            }
        }
    }
}
