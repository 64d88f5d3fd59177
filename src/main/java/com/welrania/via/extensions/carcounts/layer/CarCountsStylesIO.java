/*
 * Saves the car counts layer's display settings into a configuration tree and reads them back.
 * storeConfiguration() and loadConfiguration() wrap a "style" subgroup, while saveStyle() and
 * loadStyle() do the work on that group. Seven flat values go in as string parameters, then each
 * of the twenty-one style groups of displaySettingsData writes itself into, and later reads itself
 * from, a subgroup named after its field. Save and load must agree on every key, and loading skips
 * any subgroup that is absent or is not a Group.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

/**
 * Static helpers with no state of their own; all data lives in layer.displaySettingsData, which is
 * read on save and overwritten field by field on load.
 */
class CarCountsStylesIO {
    /**
     * Everything goes under a subgroup named "style", the same name loadConfiguration() looks up,
     * so renaming it on one side only would make loading find nothing.
     */
    public static void storeConfiguration(Group config, CarCountsLayer layer) {
        Group g = config.addGroup("style");
        saveStyle(g, layer);
    }

    /**
     * If "style" is absent or is not a Group (instanceof is false for null), nothing is loaded and
     * the layer's current settings stay as they are.
     */
    public static void loadConfiguration(Group config, CarCountsLayer layer) {
        Element style = config.get("style");
        if( style instanceof Group ) {
            Group group = (Group) style;
            loadStyle(group, layer);
        }
    }

    /**
     * Flat values are written as text by Boolean.toString and Double.toString, so true becomes
     * "true" and a scale factor of 1.5 becomes "1.5"; loadStyle() parses them back with the typed
     * getters.
     */
    public static void saveStyle(Group style, CarCountsLayer layer) {
        CarCountsDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        style.addParam("showCoords", Boolean.toString(displaySettingsData.showCoords));
        style.addParam("showConnections", Boolean.toString(displaySettingsData.showConnections));
        style.addParam("showLinks", Boolean.toString(displaySettingsData.showLinks));
        style.addParam("showSymbols", Boolean.toString(displaySettingsData.showSymbols));
        style.addParam("scaleFactor", Double.toString(displaySettingsData.scaleFactor));
        // showLinkLabels is stored under the key "showCountLabels", and loadStyle() reads that
        // same key, so renaming either side alone would drop the value on reload.
        style.addParam("showCountLabels", Boolean.toString(displaySettingsData.showLinkLabels));
        style.addParam("showCountDirection", Boolean.toString(displaySettingsData.showCountDirection));

        // Each style group serialises itself into its own subgroup named after its field;
        // loadStyle() looks up these exact names, so the strings on both sides must stay
        // identical.
        Group linkColorGroup = style.addGroup("linkColorGroup");
        displaySettingsData.linkColorGroup.saveStyle(linkColorGroup);
        Group linkTransparencyGroup = style.addGroup("linkTransparencyGroup");
        displaySettingsData.linkTransparencyGroup.saveStyle(linkTransparencyGroup);
        Group linkWidthGroup = style.addGroup("linkWidthGroup");
        displaySettingsData.linkWidthGroup.saveStyle(linkWidthGroup);
        Group linkLabelTextGroup = style.addGroup("linkLabelTextGroup");
        displaySettingsData.linkLabelTextGroup.saveStyle(linkLabelTextGroup);
        Group linkLabelColorGroup = style.addGroup("linkLabelColorGroup");
        displaySettingsData.linkLabelColorGroup.saveStyle(linkLabelColorGroup);
        Group linkLabelTransparencyGroup = style.addGroup("linkLabelTransparencyGroup");
        displaySettingsData.linkLabelTransparencyGroup.saveStyle(linkLabelTransparencyGroup);
        Group linkLabelFontGroup = style.addGroup("linkLabelFontGroup");
        displaySettingsData.linkLabelFontGroup.saveStyle(linkLabelFontGroup);

        // Coordinate groups follow the link groups with the same seven kinds: color, transparency,
        // size, and label text, color, transparency and font.
        Group coordinateColorGroup = style.addGroup("coordinateColorGroup");
        displaySettingsData.coordinateColorGroup.saveStyle(coordinateColorGroup);
        Group coordinateTransparencyGroup = style.addGroup("coordinateTransparencyGroup");
        displaySettingsData.coordinateTransparencyGroup.saveStyle(coordinateTransparencyGroup);
        Group coordinateSizeGroup = style.addGroup("coordinateSizeGroup");
        displaySettingsData.coordinateSizeGroup.saveStyle(coordinateSizeGroup);
        Group coordinateLabelTextGroup = style.addGroup("coordinateLabelTextGroup");
        displaySettingsData.coordinateLabelTextGroup.saveStyle(coordinateLabelTextGroup);
        Group coordinateLabelColorGroup = style.addGroup("coordinateLabelColorGroup");
        displaySettingsData.coordinateLabelColorGroup.saveStyle(coordinateLabelColorGroup);
        Group coordinateLabelTransparencyGroup = style.addGroup("coordinateLabelTransparencyGroup");
        displaySettingsData.coordinateLabelTransparencyGroup.saveStyle(coordinateLabelTransparencyGroup);
        Group coordinateLabelFontGroup = style.addGroup("coordinateLabelFontGroup");
        displaySettingsData.coordinateLabelFontGroup.saveStyle(coordinateLabelFontGroup);

        // Connectors store only color, transparency and width, matching the three pages the setup
        // dialog offers for them.
        Group connectorColorGroup = style.addGroup("connectorColorGroup");
        displaySettingsData.connectorColorGroup.saveStyle(connectorColorGroup);
        Group connectorTransparencyGroup = style.addGroup("connectorTransparencyGroup");
        displaySettingsData.connectorTransparencyGroup.saveStyle(connectorTransparencyGroup);
        Group connectorWidthGroup = style.addGroup("connectorWidthGroup");
        displaySettingsData.connectorWidthGroup.saveStyle(connectorWidthGroup);

        // Symbol groups come last: style option, color, transparency and size, each in its own
        // named subgroup.
        Group symbolOptionGroup = style.addGroup("symbolOptionGroup");
        displaySettingsData.symbolOptionGroup.saveStyle(symbolOptionGroup);
        Group symbolColorGroup = style.addGroup("symbolColorGroup");
        displaySettingsData.symbolColorGroup.saveStyle(symbolColorGroup);
        Group symbolTransparencyGroup = style.addGroup("symbolTransparencyGroup");
        displaySettingsData.symbolTransparencyGroup.saveStyle(symbolTransparencyGroup);
        Group symbolSizeGroup = style.addGroup("symbolSizeGroup");
        displaySettingsData.symbolSizeGroup.saveStyle(symbolSizeGroup);
    }

    /**
     * Overwrites displaySettingsData in place and does nothing else, so the caller must trigger
     * any redraw or settings panel sync. Each flat getter gets the layer's present value as its
     * fallback.
     */
    public static void loadStyle(Group style, CarCountsLayer layer) {
        CarCountsDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        displaySettingsData.showCoords = style.getBooleanParamValue("showCoords", displaySettingsData.showCoords);
        displaySettingsData.showConnections = style.getBooleanParamValue("showConnections", displaySettingsData.showConnections);
        displaySettingsData.showLinks = style.getBooleanParamValue("showLinks", displaySettingsData.showLinks);
        displaySettingsData.showSymbols = style.getBooleanParamValue("showSymbols", displaySettingsData.showSymbols);
        // Read as a double from the text Double.toString wrote, so a stored "0.5" returns 0.5.
        displaySettingsData.scaleFactor = style.getDoubleParamValue("scaleFactor", displaySettingsData.scaleFactor);
        // Same "showCountLabels" key saveStyle() used for showLinkLabels.
        displaySettingsData.showLinkLabels = style.getBooleanParamValue("showCountLabels", displaySettingsData.showLinkLabels);
        displaySettingsData.showCountDirection = style.getBooleanParamValue("showCountDirection", displaySettingsData.showCountDirection);

        // style.get may give null or a non-group element; instanceof Group rejects both, leaving
        // that group unchanged, and loading goes on with the remaining groups.
        Element linkColorGroup = style.get("linkColorGroup");
        if( linkColorGroup instanceof Group ) {
            displaySettingsData.linkColorGroup.loadStyle((Group) linkColorGroup);
        }
        Element linkTransparencyGroup = style.get("linkTransparencyGroup");
        if( linkTransparencyGroup instanceof Group ) {
            displaySettingsData.linkTransparencyGroup.loadStyle((Group) linkTransparencyGroup);
        }
        Element linkWidthGroup = style.get("linkWidthGroup");
        if( linkWidthGroup instanceof Group ) {
            displaySettingsData.linkWidthGroup.loadStyle((Group) linkWidthGroup);
        }
        Element linkLabelTextGroup = style.get("linkLabelTextGroup");
        if( linkLabelTextGroup instanceof Group ) {
            displaySettingsData.linkLabelTextGroup.loadStyle((Group) linkLabelTextGroup);
        }
        Element linkLabelColorGroup = style.get("linkLabelColorGroup");
        if( linkLabelColorGroup instanceof Group ) {
            displaySettingsData.linkLabelColorGroup.loadStyle((Group) linkLabelColorGroup);
        }
        Element linkLabelTransparencyGroup = style.get("linkLabelTransparencyGroup");
        if( linkLabelTransparencyGroup instanceof Group ) {
            displaySettingsData.linkLabelTransparencyGroup.loadStyle((Group) linkLabelTransparencyGroup);
        }
        Element linkLabelFontGroup = style.get("linkLabelFontGroup");
        if( linkLabelFontGroup instanceof Group ) {
            displaySettingsData.linkLabelFontGroup.loadStyle((Group) linkLabelFontGroup);
        }

        // Coordinate subgroups are looked up by the same names saveStyle() wrote.
        Element coordinateColorGroup = style.get("coordinateColorGroup");
        if( coordinateColorGroup instanceof Group ) {
            displaySettingsData.coordinateColorGroup.loadStyle((Group) coordinateColorGroup);
        }
        Element coordinateTransparencyGroup = style.get("coordinateTransparencyGroup");
        if( coordinateTransparencyGroup instanceof Group ) {
            displaySettingsData.coordinateTransparencyGroup.loadStyle((Group) coordinateTransparencyGroup);
        }
        Element coordinateSizeGroup = style.get("coordinateSizeGroup");
        if( coordinateSizeGroup instanceof Group ) {
            displaySettingsData.coordinateSizeGroup.loadStyle((Group) coordinateSizeGroup);
        }
        Element coordinateLabelTextGroup = style.get("coordinateLabelTextGroup");
        if( coordinateLabelTextGroup instanceof Group ) {
            displaySettingsData.coordinateLabelTextGroup.loadStyle((Group) coordinateLabelTextGroup);
        }
        Element coordinateLabelColorGroup = style.get("coordinateLabelColorGroup");
        if( coordinateLabelColorGroup instanceof Group ) {
            displaySettingsData.coordinateLabelColorGroup.loadStyle((Group) coordinateLabelColorGroup);
        }
        Element coordinateLabelTransparencyGroup = style.get("coordinateLabelTransparencyGroup");
        if( coordinateLabelTransparencyGroup instanceof Group ) {
            displaySettingsData.coordinateLabelTransparencyGroup.loadStyle((Group) coordinateLabelTransparencyGroup);
        }
        Element coordinateLabelFontGroup = style.get("coordinateLabelFontGroup");
        if( coordinateLabelFontGroup instanceof Group ) {
            displaySettingsData.coordinateLabelFontGroup.loadStyle((Group) coordinateLabelFontGroup);
        }

        // Connector subgroups load with the same guard; one that is missing affects only its own
        // group.
        Element connectorColorGroup = style.get("connectorColorGroup");
        if( connectorColorGroup instanceof Group ) {
            displaySettingsData.connectorColorGroup.loadStyle((Group) connectorColorGroup);
        }
        Element connectorTransparencyGroup = style.get("connectorTransparencyGroup");
        if( connectorTransparencyGroup instanceof Group ) {
            displaySettingsData.connectorTransparencyGroup.loadStyle((Group) connectorTransparencyGroup);
        }
        Element connectorWidthGroup = style.get("connectorWidthGroup");
        if( connectorWidthGroup instanceof Group ) {
            displaySettingsData.connectorWidthGroup.loadStyle((Group) connectorWidthGroup);
        }

        // Each symbol group reads only the subgroup named for it, under the same instanceof guard
        // as the groups above.
        Element symbolOptionGroup = style.get("symbolOptionGroup");
        if( symbolOptionGroup instanceof Group ) {
            displaySettingsData.symbolOptionGroup.loadStyle((Group) symbolOptionGroup);
        }
        Element symbolColorGroup = style.get("symbolColorGroup");
        if( symbolColorGroup instanceof Group ) {
            displaySettingsData.symbolColorGroup.loadStyle((Group) symbolColorGroup);
        }
        Element symbolTransparencyGroup = style.get("symbolTransparencyGroup");
        if( symbolTransparencyGroup instanceof Group ) {
            displaySettingsData.symbolTransparencyGroup.loadStyle((Group) symbolTransparencyGroup);
        }
        Element symbolSizeGroup = style.get("symbolSizeGroup");
        if( symbolSizeGroup instanceof Group ) {
            displaySettingsData.symbolSizeGroup.loadStyle((Group) symbolSizeGroup);
        }
    }
}
