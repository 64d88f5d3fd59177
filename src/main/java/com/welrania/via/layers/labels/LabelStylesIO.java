/*
 * Saves a label layer's display settings into a config Group tree and reads them back.
 * storeConfiguration puts everything under a "style" subgroup. loadConfiguration reads that
 * subgroup only when its version parameter equals the version constant, and otherwise leaves the
 * settings untouched. saveStyle writes plain parameters and gives each property group its own
 * named subgroup. loadStyle reads the same names and uses the current values as defaults, so a
 * missing entry keeps the existing setting.
 */
package com.welrania.via.layers.labels;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

class LabelStylesIO {

    /**
     * Version tag written by saveStyle and compared by loadConfiguration; a style saved with any
     * other tag is ignored on load.
     */
    private static final String version = "v1";

    static void storeConfiguration(Group config, LabelLayer layer) {
        Group g = config.addGroup("style");
        LabelStylesIO.saveStyle(g, layer);
    }

    /**
     * A missing "style" element, a non-group element, or a different or absent version all lead to
     * nothing being loaded, with no error.
     */
    static void loadConfiguration(Group config, LabelLayer layer) {
        Element style = config.get("style");
        if(style instanceof Group) {
            Group g = (Group) style;
            String ver = g.getParamValue("version");
            if(version.equals(ver)) {
                LabelStylesIO.loadStyle(g, layer);
            }
        }
    }

    /**
     * The version is written first; callers of saveStyle outside storeConfiguration get the same
     * tag.
     */
    public static void saveStyle(Group style, LabelLayer layer) {
        LabelDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        style.addParam("version", version);

        // A target CRS is written only when one is set; both name and description are saved so
        // that either one can find it again on load.
        if(displaySettingsData.targetCrs != null) {
            Group g = style.addGroup("targetCrs");
            g.addParam("name", displaySettingsData.targetCrs.getName());
            g.addParam("description", displaySettingsData.targetCrs.getDescription());
        }

        style.addParam("showLabel", Boolean.toString(displaySettingsData.showLabel));
        style.addParam("labelScalesWithZoom", displaySettingsData.labelScaleWithZoom);
        style.addParam("labelScaleWithZoomLowerLimit",
                displaySettingsData.labelScaleWithZoomLowerLimit);
        style.addParam("labelScaleWithZoomUseLowerLimit",
                displaySettingsData.labelScaleWithZoomUseLowerLimit);

        // Each property group writes itself into a subgroup whose name must match the one
        // loadStyle looks up.
        Group labelSizeGroup = style.addGroup("labelSizeGroup");
        displaySettingsData.labelSizeGroup.saveStyle(labelSizeGroup);
        Group labelColorGroup = style.addGroup("labelColorGroup");
        displaySettingsData.labelColorGroup.saveStyle(labelColorGroup);
        Group labelBackgroundColorGroup = style.addGroup("labelBackgroundColorGroup");
        displaySettingsData.labelBackgroundColorGroup.saveStyle(labelBackgroundColorGroup);
        Group labelTransparencyGroup = style.addGroup("labelTransparencyGroup");
        displaySettingsData.labelTransparencyGroup.saveStyle(labelTransparencyGroup);
        Group labelFontGroup = style.addGroup("labelFontGroup");
        displaySettingsData.labelFontGroup.saveStyle(labelFontGroup);
        Group labelPositionGroup = style.addGroup("labelPositionGroup");
        displaySettingsData.labelPositionGroup.saveStyle(labelPositionGroup);

        // The symbol keys are written with the plural "symbols" prefix, which loadStyle tries
        // first.
        style.addParam("showSymbol", Boolean.toString(displaySettingsData.showSymbol));
        style.addParam("symbolsScalesWithZoom", displaySettingsData.symbolScaleWithZoom);
        style.addParam("symbolsScaleWithZoomLowerLimit",
                displaySettingsData.symbolScaleWithZoomLowerLimit);
        style.addParam("symbolsScaleWithZoomUseLowerLimit",
                displaySettingsData.symbolScaleWithZoomUseLowerLimit);

        Group symbolOptionGroup = style.addGroup("symbolOptionGroup");
        displaySettingsData.symbolOptionGroup.saveStyle(symbolOptionGroup);
        Group symbolColorGroup = style.addGroup("symbolColorGroup");
        displaySettingsData.symbolColorGroup.saveStyle(symbolColorGroup);
        Group symbolTransparencyGroup = style.addGroup("symbolTransparencyGroup");
        displaySettingsData.symbolTransparencyGroup.saveStyle(symbolTransparencyGroup);
        Group symbolSizeGroup = style.addGroup("symbolSizeGroup");
        displaySettingsData.symbolSizeGroup.saveStyle(symbolSizeGroup);
        Group symbolRotationGroup = style.addGroup("symbolRotationGroup");
        displaySettingsData.symbolRotationGroup.saveStyle(symbolRotationGroup);
    }

    /**
     * Does not check the version itself; values absent from the group keep their current settings.
     */
    public static void loadStyle(Group style, LabelLayer layer) {
        LabelDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        // An absent targetCrs leaves the current target CRS unchanged.
        Group targetCrs = (Group) style.get("targetCrs");
        if(targetCrs != null) {
            String name = targetCrs.getParamValue("name");
            String desc = targetCrs.getParamValue("description");
            // Resolved by name first, then by description, and only if both fail is a new known
            // CRS registered from the two strings.
            Preferences.KnownCrs crs =
                    layer.getModel().getPreferences().findKnownCrs(name);
            if(crs == null) {
                crs = layer.getModel().getPreferences().findKnownCrs(desc);
            }
            if(crs == null) {
                crs = layer.getModel().getPreferences().addCrsToKnown(name,
                        desc);
            }
            displaySettingsData.targetCrs = crs;
        }

        displaySettingsData.showLabel =
                style.getBooleanParamValue("showLabel", displaySettingsData.showLabel);
        displaySettingsData.labelScaleWithZoom = style.getBooleanParamValue("labelScalesWithZoom",
                displaySettingsData.labelScaleWithZoom);
        displaySettingsData.labelScaleWithZoomLowerLimit =
                style.getFloatParamValue("labelScaleWithZoomLowerLimit",
                        displaySettingsData.labelScaleWithZoomLowerLimit);
        displaySettingsData.labelScaleWithZoomUseLowerLimit =
                style.getBooleanParamValue("labelScaleWithZoomUseLowerLimit",
                        displaySettingsData.labelScaleWithZoomUseLowerLimit);

        // Records whether a size group was present, so that the font step below can fill in a size
        // for styles that lack one.
        boolean hasLabelSizeGroup = false;
        Element labelSizeGroup = style.get("labelSizeGroup");
        if(labelSizeGroup instanceof Group) {
            displaySettingsData.labelSizeGroup.loadStyle((Group) labelSizeGroup);
            hasLabelSizeGroup = true;
        }

        Element labelColorGroup = style.get("labelColorGroup");
        if(labelColorGroup instanceof Group) {
            displaySettingsData.labelColorGroup.loadStyle((Group) labelColorGroup);
        }

        Element labelBackgroundColorGroup = style.get("labelBackgroundColorGroup");
        if(labelBackgroundColorGroup instanceof Group) {
            displaySettingsData.labelBackgroundColorGroup
                    .loadStyle((Group) labelBackgroundColorGroup);
        }

        Element labelTransparencyGroup = style.get("labelTransparencyGroup");
        if(labelTransparencyGroup instanceof Group) {
            displaySettingsData.labelTransparencyGroup.loadStyle((Group) labelTransparencyGroup);
        }

        Element labelFontGroup = style.get("labelFontGroup");
        if(labelFontGroup instanceof Group) {
            displaySettingsData.labelFontGroup.loadStyle((Group) labelFontGroup);
            if(!hasLabelSizeGroup) { // Styles without a size group take the size from the font
                // For example, a style with font size 12 and no labelSizeGroup ends with
                // floatFixed 12; the attribute names are cleared but the group's type is not
                // changed.
                displaySettingsData.labelSizeGroup.floatFixed =
                        displaySettingsData.labelFontGroup.fontSize;
                displaySettingsData.labelSizeGroup.attributeAttributeName = null;
                displaySettingsData.labelSizeGroup.mappingAttributeName = null;
            }
        }

        Element labelPositionGroup = style.get("labelPositionGroup");
        if(labelPositionGroup instanceof Group) {
            displaySettingsData.labelPositionGroup.loadStyle((Group) labelPositionGroup);
        }

        displaySettingsData.showSymbol =
                style.getBooleanParamValue("showSymbol", displaySettingsData.showSymbol);
        // Keys as written by saveStyle, falling back to the singular spelling
        displaySettingsData.symbolScaleWithZoom = style.getBooleanParamValue("symbolsScalesWithZoom",
                style.getBooleanParamValue("symbolScalesWithZoom", displaySettingsData.symbolScaleWithZoom));
        // The inner lookup supplies the default for the outer one: the plural key wins, then the
        // singular key, then the current value. For example, if only symbolScaleWithZoomLowerLimit
        // is 4, the result is 4.
        displaySettingsData.symbolScaleWithZoomLowerLimit =
                style.getFloatParamValue("symbolsScaleWithZoomLowerLimit",
                        style.getFloatParamValue("symbolScaleWithZoomLowerLimit",
                                displaySettingsData.symbolScaleWithZoomLowerLimit));
        displaySettingsData.symbolScaleWithZoomUseLowerLimit =
                style.getBooleanParamValue("symbolsScaleWithZoomUseLowerLimit",
                        style.getBooleanParamValue("symbolScaleWithZoomUseLowerLimit",
                                displaySettingsData.symbolScaleWithZoomUseLowerLimit));


        // The symbol groups follow the same pattern as the label groups: a missing or non-group
        // element keeps the current settings.
        Element symbolOptionGroup = style.get("symbolOptionGroup");
        if(symbolOptionGroup instanceof Group) {
            displaySettingsData.symbolOptionGroup.loadStyle((Group) symbolOptionGroup);
        }

        Element symbolColorGroup = style.get("symbolColorGroup");
        if(symbolColorGroup instanceof Group) {
            displaySettingsData.symbolColorGroup.loadStyle((Group) symbolColorGroup);
        }

        Element symbolTransparencyGroup = style.get("symbolTransparencyGroup");
        if(symbolTransparencyGroup instanceof Group) {
            displaySettingsData.symbolTransparencyGroup.loadStyle((Group) symbolTransparencyGroup);
        }

        Element symbolSizeGroup = style.get("symbolSizeGroup");
        if(symbolSizeGroup instanceof Group) {
            displaySettingsData.symbolSizeGroup.loadStyle((Group) symbolSizeGroup);
        }

        // The rotation group is loaded in its stored unit; degree conversion happens only in the
        // setup dialog.
        Element symbolRotationGroup = style.get("symbolRotationGroup");
        if(symbolRotationGroup instanceof Group) {
            displaySettingsData.symbolRotationGroup.loadStyle((Group) symbolRotationGroup);
        }
    }
}
