/*
 * Saves an XyLayer's display settings into a configuration Group tree and restores them.
 * storeConfiguration adds a "style" subgroup, and saveStyle fills it with flat params, one
 * subgroup per selector group and optional targetCrs and linesCoordinates subgroups, all tagged
 * with the version "v1". loadConfiguration sends a "style" group carrying that version to
 * loadStyle; anything else sends the enclosing configuration to a legacy reader that understands
 * flat keys and attribute indexes. Both loaders write straight into the layer's shared
 * displaySettingsData and pass each field's current value as the fallback, so keys absent from the
 * stored data leave those settings unchanged.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A stateless helper: every method is static and works on the displaySettingsData of the layer
 * passed in, so loading changes that layer in place.
 */
class XyStylesIO {
    
    /**
     * Used only by the legacy reader, to report color and transparency entries whose type is
     * neither ColorRamp nor ColorRules.
     */
    private static final Logger log = LogManager.getLogger(XyStylesIO.class);

    /**
     * saveStyle writes this string and loadConfiguration compares against it. A stored style group
     * whose version differs is never handed to loadStyle, so changing this string sends every
     * existing "v1" style to the legacy reader.
     */
    private static final String version = "v1";
    
    /**
     * Nests the style under "style" so that loadConfiguration can find it and tell it apart from
     * legacy flat keys stored directly on config.
     */
    static void storeConfiguration(Group config, XyLayer layer) {
        Group g = config.addGroup("style");
        saveStyle(g, layer);
    }
    
    static void loadConfiguration(Group config, XyLayer layer) {
        // styles are saved in their own group. If no style group with the
        // current version is found, harvest the information from the main
        // configuration
        Element style = config.get("style");
        if (style instanceof Group) {
            Group group = (Group) style;
            String ver = group.getParamValue("version");
            // The comparison is null-safe. A group without a version param yields null and takes
            // the legacy path.
            if (version.equals(ver)) {
                loadStyle(group, layer);
            } else {
                // The legacy reader gets config itself, not the style group. A style group with
                // another version is therefore ignored entirely, and only flat keys on config are
                // read.
                loadStyleBackwardsCompatibility(config, layer);
            }
        } else {
            // Either no element is named "style", or it is a plain param rather than a group. In
            // both cases config is treated as the legacy flat layout.
            loadStyleBackwardsCompatibility(config, layer);
        }
    }    
    
    /**
     * Writes every setting that loadStyle reads, under the same key names. A key renamed here must
     * be renamed there too, or the loader silently keeps the field's current value. Scalars are
     * stored as strings and enums by name(), so that loadStyle can parse them back with valueOf.
     */
    public static void saveStyle(Group style, XyLayer layer) {
        XyDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        
        // The version tag must be present for loadConfiguration to route this group to loadStyle
        // instead of the legacy reader.
        style.addParam("version", version);
        style.addParam("groupAttributeName", displaySettingsData.groupAttributeName);
        style.addParam("startTimeAttributeName", displaySettingsData.startTimeAttributeName);
        style.addParam("durationAttributeName", displaySettingsData.durationAttributeName);
        style.addParam("endTimeAttributeName", displaySettingsData.endTimeAttributeName);

        // Booleans and numbers are stored in their Java string forms, which the typed getters in
        // loadStyle parse back.
        style.addParam("isGrouping", Boolean.toString(displaySettingsData.isGrouping));
        style.addParam("isTimeDependent", Boolean.toString(displaySettingsData.isTimeDependent));

        style.addParam("useDuration", Boolean.toString(displaySettingsData.useDuration));
        style.addParam("interpolate", Boolean.toString(displaySettingsData.interpolate));
        // The keys "absoluteSize" here and "size" below also exist in the legacy flat layout, so
        // both readers find these values under the same names.
        style.addParam("absoluteSize", Boolean.toString(displaySettingsData.symbolAbsoluteSize));
        style.addParam("paintFill", Boolean.toString(displaySettingsData.paintFill));
        style.addParam("paintLine", Boolean.toString(displaySettingsData.paintLine));
        style.addParam("showSymbol", Boolean.toString(displaySettingsData.showSymbol));
        style.addParam("showChart", Boolean.toString(displaySettingsData.showChart));
        style.addParam("showLabel", Boolean.toString(displaySettingsData.showLabel));

        style.addParam("fixedDuration", Integer.toString(displaySettingsData.fixedDuration));

        style.addParam("drawLineStroke", Float.toString(displaySettingsData.drawLineStroke));
        style.addParam("size", Float.toString(displaySettingsData.symbolGlobalSize));
        style.addParam("sizeScaleFactor", Float.toString(displaySettingsData.symbolSizeScaleFactor));

        style.addParam("durationType", displaySettingsData.durationType.name());

        style.addParam("drawLineType", displaySettingsData.drawLineType.name());

        // Symbol and chart rotation settings use the same three enum types. The chart copies get a
        // "chart" prefix so the keys stay distinct within one group.
        style.addParam("angleType", displaySettingsData.symbolRotationSettings.angleType.name());
        style.addParam("clockDirectionType", displaySettingsData.symbolRotationSettings.clockDirectionType.name());
        style.addParam("orientationType", displaySettingsData.symbolRotationSettings.orientationType.name());

        style.addParam("chartAngleType", displaySettingsData.chartRotationSettings.angleType.name());
        style.addParam("chartClockDirectionType", displaySettingsData.chartRotationSettings.clockDirectionType.name());
        style.addParam("chartOrientationType", displaySettingsData.chartRotationSettings.orientationType.name());

        // These two enums are written with toString() but read back with valueOf, so the stored
        // text must be the constant's name for loading to succeed.
        style.addParam("coordinateType", displaySettingsData.coordinateType.toString());
        style.addParam("screenOrigin", displaySettingsData.screenDisplayOrigin.toString());
        // Offsets and scales are handed over without string conversion here, and loadStyle reads
        // them back with getDoubleParamValue.
        style.addParam("screenOffsetX", displaySettingsData.offsetX);
        style.addParam("screenOffsetY", displaySettingsData.offsetY);
        style.addParam("screenScaleX", displaySettingsData.scaleX);
        style.addParam("screenScaleY", displaySettingsData.scaleY);

        style.addParam("labelScalesWithZoom", displaySettingsData.labelScaleWithZoom);
        style.addParam("labelScaleWithZoomLowerLimit", displaySettingsData.labelScaleWithZoomLowerLimit);
        style.addParam("labelScaleWithZoomUseLowerLimit", displaySettingsData.labelScaleWithZoomUseLowerLimit);
        
        // No targetCrs group is written when none is set, and loadStyle then leaves the current
        // CRS untouched.
        if (displaySettingsData.targetCrs != null) {
            Group g = style.addGroup("targetCrs");
            // Both name and description are stored because loadStyle matches a known CRS by either
            // one, and registers a missing one from the pair.
            g.addParam("name", displaySettingsData.targetCrs.getName());
            g.addParam("description", displaySettingsData.targetCrs.getDescription());
        }

        // Each selector group serializes itself into its own subgroup. loadStyle fetches the
        // subgroup by the same name and passes it to the matching group's loadStyle.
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
        // The rotation property type is stored inside the rotation subgroup, after the group's own
        // entries. loadStyle reads it from there, not from the top level.
        symbolRotationGroup.addParam("symbolRotationType", displaySettingsData.symbolRotationType.name());

        Group labelTextGroup = style.addGroup("labelTextGroup");
        displaySettingsData.labelTextGroup.saveStyle(labelTextGroup);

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

        Group chartOptionGroup = style.addGroup("chartOptionGroup");
        displaySettingsData.chartOptionGroup.saveStyle(chartOptionGroup);

        Group chartColorGroup = style.addGroup("chartColorGroup");
        displaySettingsData.chartColorGroup.saveStyle(chartColorGroup);

        Group chartTransparencyGroup = style.addGroup("chartTransparencyGroup");
        displaySettingsData.chartTransparencyGroup.saveStyle(chartTransparencyGroup);

        Group chartSizeGroup = style.addGroup("chartSizeGroup");
        displaySettingsData.chartSizeGroup.saveStyle(chartSizeGroup);

        Group chartRotationGroup = style.addGroup("chartRotationGroup");
        displaySettingsData.chartRotationGroup.saveStyle(chartRotationGroup);

        // Written with toString() and parsed back with valueOf on load.
        style.addParam("linesDisplay", displaySettingsData.linesDisplay.toString());
        
        // Each coordinate becomes one param keyed by its uuid, with its name as the value, which
        // gives loadStyle two ways to find it again. A null list writes no group; an empty list
        // writes an empty group, which on load empties the list.
        if (displaySettingsData.linesCoordinates != null) {
            Group linesCoordinatesGroup = style.addGroup("linesCoordinates");
            for (XyCoordinateInfo coordInfo : displaySettingsData.linesCoordinates) {
                linesCoordinatesGroup.addParam(coordInfo.uuid, coordInfo.name);
            }
        }

        // The four lines groups are created inline, and their subgroup names must match the ones
        // loadStyle looks up.
        displaySettingsData.linesColorGroup.saveStyle(style.addGroup("linesColorGroup"));
        displaySettingsData.linesWidthGroup.saveStyle(style.addGroup("linesWidthGroup"));
        displaySettingsData.linesFillColorGroup.saveStyle(style.addGroup("linesFillColorGroup"));
        displaySettingsData.linesFillTransparencyGroup.saveStyle(style.addGroup("linesFillTransparencyGroup"));
    }

    /**
     * Reads a style written by saveStyle. The version param is not checked here, so callers other
     * than loadConfiguration can pass any group. Each scalar read passes the field's current value
     * as the default, so a missing key keeps the existing setting. A stored enum name that matches
     * no constant makes valueOf throw IllegalArgumentException, which ends the load with the
     * earlier fields already changed.
     */
    public static void loadStyle(Group style, XyLayer layer) {
        XyDisplaySettingsData displaySettingsData = layer.displaySettingsData;

        // Attribute names are only recorded here; they are not checked against the dataset.
        displaySettingsData.groupAttributeName = style.getParamValue("groupAttributeName", displaySettingsData.groupAttributeName);
        displaySettingsData.startTimeAttributeName = style.getParamValue("startTimeAttributeName", displaySettingsData.startTimeAttributeName);
        displaySettingsData.durationAttributeName = style.getParamValue("durationAttributeName", displaySettingsData.durationAttributeName);
        displaySettingsData.endTimeAttributeName = style.getParamValue("endTimeAttributeName", displaySettingsData.endTimeAttributeName);
        displaySettingsData.isGrouping = style.getBooleanParamValue("isGrouping", displaySettingsData.isGrouping);
        displaySettingsData.isTimeDependent = style.getBooleanParamValue("isTimeDependent", displaySettingsData.isTimeDependent);
        displaySettingsData.useDuration = style.getBooleanParamValue("useDuration", displaySettingsData.useDuration);
        displaySettingsData.interpolate = style.getBooleanParamValue("interpolate", displaySettingsData.interpolate);
        displaySettingsData.symbolAbsoluteSize = style.getBooleanParamValue("absoluteSize", displaySettingsData.symbolAbsoluteSize);
        displaySettingsData.paintFill = style.getBooleanParamValue("paintFill", displaySettingsData.paintFill);
        displaySettingsData.paintLine = style.getBooleanParamValue("paintLine", displaySettingsData.paintLine);
        displaySettingsData.showSymbol = style.getBooleanParamValue("showSymbol", displaySettingsData.showSymbol);
        displaySettingsData.showChart = style.getBooleanParamValue("showChart", displaySettingsData.showChart);
        displaySettingsData.showLabel = style.getBooleanParamValue("showLabel", displaySettingsData.showLabel);
        displaySettingsData.fixedDuration = style.getIntParamValue("fixedDuration", displaySettingsData.fixedDuration);
        displaySettingsData.drawLineStroke = style.getFloatParamValue("drawLineStroke", displaySettingsData.drawLineStroke);
        displaySettingsData.symbolGlobalSize = style.getFloatParamValue("size", displaySettingsData.symbolGlobalSize);
        displaySettingsData.symbolSizeScaleFactor = style.getFloatParamValue("sizeScaleFactor", displaySettingsData.symbolSizeScaleFactor);
        // Enums are read as text, with the current constant's name as the default, and then
        // converted. For example, a stored "FIXED" yields DurationType.FIXED, and a missing key
        // reproduces the current constant.
        displaySettingsData.durationType = XyDisplaySettingsData.DurationType.valueOf(style.getParamValue("durationType", displaySettingsData.durationType.name()));

        displaySettingsData.symbolRotationSettings.angleType = XyDisplaySettingsData.AngleType.valueOf(style.getParamValue("angleType", displaySettingsData.symbolRotationSettings.angleType.name()));
        displaySettingsData.symbolRotationSettings.clockDirectionType = XyDisplaySettingsData.ClockDirectionType.valueOf(style.getParamValue("clockDirectionType", displaySettingsData.symbolRotationSettings.clockDirectionType.name()));
        displaySettingsData.symbolRotationSettings.orientationType = XyDisplaySettingsData.OrientationType.valueOf(style.getParamValue("orientationType", displaySettingsData.symbolRotationSettings.orientationType.name()));

        displaySettingsData.drawLineType = XyDisplaySettingsData.DrawLineType.valueOf(style.getParamValue("drawLineType", displaySettingsData.drawLineType.name()));

        displaySettingsData.chartRotationSettings.angleType = XyDisplaySettingsData.AngleType.valueOf(style.getParamValue("chartAngleType", displaySettingsData.chartRotationSettings.angleType.name()));
        displaySettingsData.chartRotationSettings.clockDirectionType = XyDisplaySettingsData.ClockDirectionType.valueOf(style.getParamValue("chartClockDirectionType", displaySettingsData.chartRotationSettings.clockDirectionType.name()));
        displaySettingsData.chartRotationSettings.orientationType = XyDisplaySettingsData.OrientationType.valueOf(style.getParamValue("chartOrientationType", displaySettingsData.chartRotationSettings.orientationType.name()));

        displaySettingsData.coordinateType = XyDisplaySettingsData.CoordinateDisplay.valueOf(style.getParamValue("coordinateType", displaySettingsData.coordinateType.toString()));
        displaySettingsData.screenDisplayOrigin = XyDisplaySettingsData.ScreenDisplayOrigin.valueOf(style.getParamValue("screenOrigin", displaySettingsData.screenDisplayOrigin.toString()));
        displaySettingsData.offsetX = style.getDoubleParamValue("screenOffsetX", displaySettingsData.offsetX);
        displaySettingsData.offsetY = style.getDoubleParamValue("screenOffsetY", displaySettingsData.offsetY);
        displaySettingsData.scaleX = style.getDoubleParamValue("screenScaleX", displaySettingsData.scaleX);
        displaySettingsData.scaleY = style.getDoubleParamValue("screenScaleY", displaySettingsData.scaleY);

        // The label zoom scaling keys exist only in this format, and the legacy reader leaves
        // these fields alone.
        displaySettingsData.labelScaleWithZoom = style.getBooleanParamValue("labelScalesWithZoom", displaySettingsData.labelScaleWithZoom);
        displaySettingsData.labelScaleWithZoomLowerLimit = style.getFloatParamValue("labelScaleWithZoomLowerLimit", displaySettingsData.labelScaleWithZoomLowerLimit);
        displaySettingsData.labelScaleWithZoomUseLowerLimit = style.getBooleanParamValue("labelScaleWithZoomUseLowerLimit", displaySettingsData.labelScaleWithZoomUseLowerLimit);

        // This is cast without an instanceof check. A missing element gives null and skips the
        // block, while a non-group element throws ClassCastException.
        Group targetCrs = (Group) style.get("targetCrs");
        if (targetCrs != null) {
            String name = targetCrs.getParamValue("name");
            String desc = targetCrs.getParamValue("description");
            // The lookup tries the stored name first, then the stored description, then
            // registration. For example, a name unknown to the preferences with a description that
            // matches a known entry reuses that entry instead of adding a new one.
            Preferences.KnownCrs crs = layer.getModel().getPreferences().findKnownCrs(name);
            if (crs == null) {
                // try matching the description
                crs = layer.getModel().getPreferences().findKnownCrs(desc);
            }
            if (crs == null) {
                // otherwise register it as a new known CRS
                crs = layer.getModel().getPreferences().addCrsToKnown(name, desc);
            }
            // Whenever the group exists, the previous targetCrs is replaced by whatever the
            // lookups or the registration return.
            displaySettingsData.targetCrs = crs;
        }

        // Each subgroup is applied only when it is present as a Group. A missing or non-group
        // element leaves that selector group's current state untouched.
        Element symbolOptionGroup = style.get("symbolOptionGroup");
        if (symbolOptionGroup instanceof Group) {
            displaySettingsData.symbolOptionGroup.loadStyle((Group) symbolOptionGroup);
        }

        Element symbolColorGroup = style.get("symbolColorGroup");
        if (symbolColorGroup instanceof Group) {
            displaySettingsData.symbolColorGroup.loadStyle((Group) symbolColorGroup);
        }

        Element symbolTransparencyGroup = style.get("symbolTransparencyGroup");
        if (symbolTransparencyGroup instanceof Group) {
            displaySettingsData.symbolTransparencyGroup.loadStyle((Group) symbolTransparencyGroup);
        }

        Element symbolSizeGroup = style.get("symbolSizeGroup");
        if (symbolSizeGroup instanceof Group) {
            displaySettingsData.symbolSizeGroup.loadStyle((Group) symbolSizeGroup);
        }

        Element symbolRotationGroup = style.get("symbolRotationGroup");
        if (symbolRotationGroup instanceof Group) {
            displaySettingsData.symbolRotationGroup.loadStyle((Group) symbolRotationGroup);
            // Read from inside the rotation subgroup, matching where saveStyle puts it. Without
            // the subgroup, the rotation type keeps its current value.
            displaySettingsData.symbolRotationType = XyDisplaySettingsData.RotationPropertyType.valueOf(((Group) symbolRotationGroup).getParamValue("symbolRotationType", displaySettingsData.symbolRotationType.name()));
        }

        Element labelTextGroup = style.get("labelTextGroup");
        if (labelTextGroup instanceof Group) {
            displaySettingsData.labelTextGroup.loadStyle((Group) labelTextGroup);
        }

        // Records whether a label size group was stored, because the font group handling below
        // depends on it.
        Element labelSizeGroup = style.get("labelSizeGroup");
        boolean hasLabelSizeGroup = false;
        if (labelSizeGroup instanceof Group) {
            displaySettingsData.labelSizeGroup.loadStyle((Group) labelSizeGroup);
            hasLabelSizeGroup = true;
        }

        Element labelColorGroup = style.get("labelColorGroup");
        if (labelColorGroup instanceof Group) {
            displaySettingsData.labelColorGroup.loadStyle((Group) labelColorGroup);
        }

        Element labelBackgroundColorGroup = style.get("labelBackgroundColorGroup");
        if (labelBackgroundColorGroup instanceof Group) {
            displaySettingsData.labelBackgroundColorGroup.loadStyle((Group) labelBackgroundColorGroup);
        }

        Element labelTransparencyGroup = style.get("labelTransparencyGroup");
        if (labelTransparencyGroup instanceof Group) {
            displaySettingsData.labelTransparencyGroup.loadStyle((Group) labelTransparencyGroup);
        }

        Element labelFontGroup = style.get("labelFontGroup");
        if (labelFontGroup instanceof Group) {
            displaySettingsData.labelFontGroup.loadStyle((Group) labelFontGroup);

            // When a style has a font group but no label size group, the label size becomes a
            // fixed value equal to the font size just loaded, and the attribute and mapping names
            // are cleared. The font group must be loaded first so that this copy sees the stored
            // size. Example: a stored font size of 14 with no labelSizeGroup gives
            // labelSizeGroup.floatFixed = 14.
            if (!hasLabelSizeGroup) {
                displaySettingsData.labelSizeGroup.floatFixed = displaySettingsData.labelFontGroup.fontSize;
                displaySettingsData.labelSizeGroup.attributeAttributeName = null;
                displaySettingsData.labelSizeGroup.mappingAttributeName = null;
            }
        }

        Element labelPositionGroup = style.get("labelPositionGroup");
        if (labelPositionGroup instanceof Group) {
            displaySettingsData.labelPositionGroup.loadStyle((Group) labelPositionGroup);
        }

        Element chartOptionGroup = style.get("chartOptionGroup");
        if (chartOptionGroup instanceof Group) {
            displaySettingsData.chartOptionGroup.loadStyle((Group) chartOptionGroup);
        }

        Element chartColorGroup = style.get("chartColorGroup");
        if (chartColorGroup instanceof Group) {
            displaySettingsData.chartColorGroup.loadStyle((Group) chartColorGroup);
        }

        Element chartTransparencyGroup = style.get("chartTransparencyGroup");
        if (chartTransparencyGroup instanceof Group) {
            displaySettingsData.chartTransparencyGroup.loadStyle((Group) chartTransparencyGroup);
        }

        Element chartSizeGroup = style.get("chartSizeGroup");
        if (chartSizeGroup instanceof Group) {
            displaySettingsData.chartSizeGroup.loadStyle((Group) chartSizeGroup);
        }

        Element chartRotationGroup = style.get("chartRotationGroup");
        if (chartRotationGroup instanceof Group) {
            displaySettingsData.chartRotationGroup.loadStyle((Group) chartRotationGroup);
        }

        // Parsed with valueOf from the toString() form that saveStyle wrote; a missing key keeps
        // the current value.
        displaySettingsData.linesDisplay = XyDisplaySettingsData.LinesDisplay.valueOf(style.getParamValue("linesDisplay", displaySettingsData.linesDisplay.toString()));
        
        // A stored coordinate group replaces the whole list, even when none of its entries
        // resolve, which leaves the list empty. Without the group or without a dataset (a
        // dependency missing on load), the current list is kept.
        Element linesCoordinates = style.get("linesCoordinates");
        if (linesCoordinates instanceof Group && layer.getDataset() != null) {
            displaySettingsData.linesCoordinates = new ArrayList<>();

            Group linesCoordinatesGroup = (Group) linesCoordinates;
            // Each child's name is the uuid, and its value is the coordinate name because
            // saveStyle writes params. The cast to Param below runs only when the uuid lookup
            // misses.
            for (Element e : linesCoordinatesGroup.getAllElements()) {
                String uuid = e.name;
                // Example: entries a1="height" and b2="depth", where only b2 is a known id and
                // "height" is a known name, both resolve in stored order. An entry that matches
                // neither id nor name is dropped.
                XyCoordinateInfo coordInfo = layer.getDataset().getCoordinateInfobyId(uuid);
                if (coordInfo == null) {
                    // fall back to looking up the coordinate info by name
                    coordInfo = layer.getDataset().getCoordinateInfobyName(((Param)e).value);
                }
                if (coordInfo != null) {
                    displaySettingsData.linesCoordinates.add(coordInfo);
                }
            }
        }

        // The lines groups follow the same rule as the other subgroups: each is applied only when
        // stored.
        Element linesColorGroup = style.get("linesColorGroup");
        if (linesColorGroup instanceof Group) {
            displaySettingsData.linesColorGroup.loadStyle((Group) linesColorGroup);
        }
        
        Element linesWidthGroup = style.get("linesWidthGroup");
        if (linesWidthGroup instanceof Group) {
            displaySettingsData.linesWidthGroup.loadStyle((Group) linesWidthGroup);
        }
        
        Element linesFillColorGroup = style.get("linesFillColorGroup");
        if (linesFillColorGroup instanceof Group) {
            displaySettingsData.linesFillColorGroup.loadStyle((Group) linesFillColorGroup);
        }

        Element linesFillTransparencyGroup = style.get("linesFillTransparencyGroup");
        if (linesFillTransparencyGroup instanceof Group) {
            displaySettingsData.linesFillTransparencyGroup.loadStyle((Group) linesFillTransparencyGroup);
        }
    }
    
    /**
     * Reads the flat key layout that existed before the style group; style here is the enclosing
     * configuration, not a "style" subgroup. Steps run top to bottom, and later keys overwrite
     * earlier ones for the same field, so the index-based keys near the end win over the
     * name-based keys above them. Attribute references in those later keys are numeric indexes
     * into layer.data's attribute names, resolved at the time this runs.
     */
    private static void loadStyleBackwardsCompatibility(Group style, XyLayer layer) {
        XyDisplaySettingsData displaySettingsData = layer.displaySettingsData;
        
        displaySettingsData.symbolGlobalSize = style.getFloatParamValue("size", displaySettingsData.symbolGlobalSize);
        displaySettingsData.symbolAbsoluteSize = style.getBooleanParamValue("absoluteSize", displaySettingsData.symbolAbsoluteSize);
        displaySettingsData.symbolSizeScaleFactor = style.getFloatParamValue("sizeScaleFactor", displaySettingsData.symbolSizeScaleFactor);
        displaySettingsData.paintFill = style.getBooleanParamValue("paintFill", displaySettingsData.paintFill);
        displaySettingsData.paintLine = style.getBooleanParamValue("paintLine", displaySettingsData.paintLine);

        // Sets the symbol option type, then the fixed painter from "defaultSymbolStyle". That key
        // is read without a fallback, so optionFixed is always replaced by findSymbolPainter's
        // result, even when the key is absent.
        displaySettingsData.symbolOptionGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolStyleType", displaySettingsData.symbolOptionGroup.type.name()));
        displaySettingsData.symbolOptionGroup.optionFixed = displaySettingsData.findSymbolPainter(style.getParamValue("defaultSymbolStyle"));
        displaySettingsData.symbolOptionGroup.mappingAttributeName = style.getParamValue("symbolStyleMappingAttributeName", displaySettingsData.symbolOptionGroup.mappingAttributeName);
        Element symbolStyleMappingsGroup = style.get("symbolStyleMappings");
        if (symbolStyleMappingsGroup instanceof Group) {
            // Stored option mappings are loaded into the existing mappings, with each stored value
            // turned into a painter by findSymbolPainter.
            ConfigUtils.loadOptionMappings((Group) symbolStyleMappingsGroup, displaySettingsData.symbolOptionGroup.optionMappings, displaySettingsData::findSymbolPainter);
        }

        // Color, transparency and size follow one pattern: selector type, fixed value, attribute
        // name, mapping name, then an optional mappings group passed to the matching ConfigUtils
        // loader.
        displaySettingsData.symbolColorGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolColorType", displaySettingsData.symbolColorGroup.type.name()));
        displaySettingsData.symbolColorGroup.colorFixed = style.getIntParamValue("defaultSymbolColor", displaySettingsData.symbolColorGroup.colorFixed);
        displaySettingsData.symbolColorGroup.attributeAttributeName = style.getParamValue("symbolColorAttributeAttributeName", displaySettingsData.symbolColorGroup.attributeAttributeName);
        displaySettingsData.symbolColorGroup.mappingAttributeName = style.getParamValue("symbolColorMappingAttributeName", displaySettingsData.symbolColorGroup.mappingAttributeName);
        Element symbolColorMappingsGroup = style.get("symbolColorMappings");
        if (symbolColorMappingsGroup instanceof Group) {
            ConfigUtils.loadColorMappings((Group) symbolColorMappingsGroup, displaySettingsData.symbolColorGroup.colorMappings);
        }

        displaySettingsData.symbolTransparencyGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolTransparencyType", displaySettingsData.symbolTransparencyGroup.type.name()));
        displaySettingsData.symbolTransparencyGroup.floatFixed = style.getFloatParamValue("defaultSymbolTransparency", displaySettingsData.symbolTransparencyGroup.floatFixed);
        displaySettingsData.symbolTransparencyGroup.attributeAttributeName = style.getParamValue("symbolTransparencyAttributeAttributeName", displaySettingsData.symbolTransparencyGroup.attributeAttributeName);
        displaySettingsData.symbolTransparencyGroup.mappingAttributeName = style.getParamValue("symbolTransparencyMappingAttributeName", displaySettingsData.symbolTransparencyGroup.mappingAttributeName);
        Element symbolTransparencyMappingsGroup = style.get("symbolTransparencyMappings");
        if (symbolTransparencyMappingsGroup instanceof Group) {
            ConfigUtils.loadFloatMappings((Group) symbolTransparencyMappingsGroup, displaySettingsData.symbolTransparencyGroup.floatMappings);
        }

        displaySettingsData.symbolSizeGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolSizeType", displaySettingsData.symbolSizeGroup.type.name()));
        displaySettingsData.symbolSizeGroup.floatFixed = style.getFloatParamValue("defaultSymbolSize", displaySettingsData.symbolSizeGroup.floatFixed);
        displaySettingsData.symbolSizeGroup.attributeAttributeName = style.getParamValue("symbolSizeAttributeAttributeName", displaySettingsData.symbolSizeGroup.attributeAttributeName);
        displaySettingsData.symbolSizeGroup.mappingAttributeName = style.getParamValue("symbolSizeMappingAttributeName", displaySettingsData.symbolSizeGroup.mappingAttributeName);
        Element symbolSizeMappingsGroup = style.get("symbolSizeMappings");
        if (symbolSizeMappingsGroup instanceof Group) {
            ConfigUtils.loadFloatMappings((Group) symbolSizeMappingsGroup, displaySettingsData.symbolSizeGroup.floatMappings);
        }
        
        // Rotation is derived from the same "symbolStyleType" value that set the symbol option
        // type above. Only the names NEXTPOINT and DEFAULT change anything; any other value, or no
        // key, leaves symbolRotationType and the rotation group's type as they are.
        String symbolStyleType = style.getParamValue("symbolStyleType");
        if (symbolStyleType != null) {
            // NEXTPOINT becomes the rotation type, and the rotation selector group is set to
            // FIXED.
            if (symbolStyleType.equals(XyDisplaySettingsData.RotationPropertyType.NEXTPOINT.name())) {
                displaySettingsData.symbolRotationType = XyDisplaySettingsData.RotationPropertyType.NEXTPOINT;
                displaySettingsData.symbolRotationGroup.type = SelectorGroup.PropertyType.FIXED;
            } else if (symbolStyleType.equals(XyDisplaySettingsData.RotationPropertyType.DEFAULT.name())) {
                displaySettingsData.symbolRotationType = XyDisplaySettingsData.RotationPropertyType.DEFAULT;
                // For DEFAULT, the selector group's type is parsed from the same text, so
                // SelectorGroup.PropertyType must have a constant with that name or valueOf
                // throws.
                displaySettingsData.symbolRotationGroup.type = SelectorGroup.PropertyType.valueOf(symbolStyleType);
            }
        }
        // The rotation's fixed value, attribute and mapping names, and mappings are read whichever
        // branch ran above.
        displaySettingsData.symbolRotationGroup.floatFixed = style.getFloatParamValue("symbolDefaultRotation", displaySettingsData.symbolRotationGroup.floatFixed);
        displaySettingsData.symbolRotationGroup.attributeAttributeName = style.getParamValue("symbolRotationAttributeAttributeName", displaySettingsData.symbolRotationGroup.attributeAttributeName);
        displaySettingsData.symbolRotationGroup.mappingAttributeName = style.getParamValue("symbolRotationMappingAttributeName", displaySettingsData.symbolRotationGroup.mappingAttributeName);
        Element symbolRotationMappingsGroup = style.get("symbolRotationMappings");
        if (symbolRotationMappingsGroup instanceof Group) {
            ConfigUtils.loadFloatMappings((Group) symbolRotationMappingsGroup, displaySettingsData.symbolRotationGroup.floatMappings);
        }

        displaySettingsData.showLabel = style.getBooleanParamValue("showLabel", displaySettingsData.showLabel);
        // A legacy single-attribute label replaces every existing label part with one LabelPart,
        // built from the attribute name between two empty strings. A later "labelAttribute" key
        // repeats this and wins.
        String labelAttributeName = style.getParamValue("labelValueAttributeName", null);
        if (labelAttributeName != null) {
            displaySettingsData.labelTextGroup.parts.clear();
            displaySettingsData.labelTextGroup.parts.add(new LabelPart("", labelAttributeName, ""));
        }

        // Label color and transparency use the same pattern as the symbol groups above.
        displaySettingsData.labelColorGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("labelColorType", displaySettingsData.labelColorGroup.type.name()));
        displaySettingsData.labelColorGroup.colorFixed = style.getIntParamValue("defaultLabelColor", displaySettingsData.labelColorGroup.colorFixed);
        displaySettingsData.labelColorGroup.attributeAttributeName = style.getParamValue("labelColorAttributeAttributeName", displaySettingsData.labelColorGroup.attributeAttributeName);
        displaySettingsData.labelColorGroup.mappingAttributeName = style.getParamValue("labelColorMappingAttributeName", displaySettingsData.labelColorGroup.mappingAttributeName);
        Element labelColorMappingsGroup = style.get("labelColorMappings");
        if (labelColorMappingsGroup instanceof Group) {
            ConfigUtils.loadColorMappings((Group) labelColorMappingsGroup, displaySettingsData.labelColorGroup.colorMappings);
        }

        displaySettingsData.labelTransparencyGroup.type = SelectorGroup.PropertyType.valueOf(style.getParamValue("labelTransparencyType", displaySettingsData.labelTransparencyGroup.type.name()));
        displaySettingsData.labelTransparencyGroup.floatFixed = style.getFloatParamValue("defaultLabelTransparency", displaySettingsData.labelTransparencyGroup.floatFixed);
        displaySettingsData.labelTransparencyGroup.attributeAttributeName = style.getParamValue("labelTransparencyAttributeAttributeName", displaySettingsData.labelTransparencyGroup.attributeAttributeName);
        displaySettingsData.labelTransparencyGroup.mappingAttributeName = style.getParamValue("labelTransparencyMappingAttributeName", displaySettingsData.labelTransparencyGroup.mappingAttributeName);
        Element labelTransparencyMappingsGroup = style.get("labelTransparencyMappings");
        if (labelTransparencyMappingsGroup instanceof Group) {
            ConfigUtils.loadFloatMappings((Group) labelTransparencyMappingsGroup, displaySettingsData.labelTransparencyGroup.floatMappings);
        }

        // Applied only when the key exists. The value then becomes the fixed label size, and the
        // attribute and mapping names are cleared. Without the key, the label size group is left
        // as it is.
        if (style.getParamValue("labelSize") != null) {
            displaySettingsData.labelSizeGroup.floatFixed = style.getFloatParamValue("labelSize", displaySettingsData.labelFontGroup.fontSize);
            displaySettingsData.labelSizeGroup.mappingAttributeName = null;
            displaySettingsData.labelSizeGroup.attributeAttributeName = null;
        }
        // Only the font name comes from the flat layout; the font size is not read here.
        displaySettingsData.labelFontGroup.fontName = style.getParamValue("labelFont", displaySettingsData.labelFontGroup.fontName);

        // Time and grouping settings are read here, but their attribute names can still be
        // overwritten further down by the index-based keys.
        displaySettingsData.startTimeAttributeName = style.getParamValue("startTimeAttributeName", displaySettingsData.startTimeAttributeName);
        displaySettingsData.durationAttributeName = style.getParamValue("durationAttributeName", displaySettingsData.durationAttributeName);
        displaySettingsData.endTimeAttributeName = style.getParamValue("endTimeAttributeName", displaySettingsData.endTimeAttributeName);
        displaySettingsData.fixedDuration = style.getIntParamValue("fixedDuration", displaySettingsData.fixedDuration);
        displaySettingsData.groupAttributeName = style.getParamValue("groupAttributeName", displaySettingsData.groupAttributeName);
        // In this layout isGrouping is stored under "useGroup", not under the "isGrouping" key
        // that saveStyle writes.
        displaySettingsData.isGrouping = style.getBooleanParamValue("useGroup", displaySettingsData.isGrouping);
        displaySettingsData.isTimeDependent = style.getBooleanParamValue("isTimeDependent", displaySettingsData.isTimeDependent);
        displaySettingsData.interpolate = style.getBooleanParamValue("interpolate", displaySettingsData.interpolate);
        displaySettingsData.durationType = XyDisplaySettingsData.DurationType.valueOf(style.getParamValue("durationType", displaySettingsData.durationType.name()));

        // The rotation and line enums use the same key names as saveStyle, so both formats agree
        // on these.
        displaySettingsData.symbolRotationSettings.angleType = XyDisplaySettingsData.AngleType.valueOf(style.getParamValue("angleType", displaySettingsData.symbolRotationSettings.angleType.name()));
        displaySettingsData.symbolRotationSettings.clockDirectionType = XyDisplaySettingsData.ClockDirectionType.valueOf(style.getParamValue("clockDirectionType", displaySettingsData.symbolRotationSettings.clockDirectionType.name()));
        displaySettingsData.symbolRotationSettings.orientationType = XyDisplaySettingsData.OrientationType.valueOf(style.getParamValue("orientationType", displaySettingsData.symbolRotationSettings.orientationType.name()));

        displaySettingsData.drawLineType = XyDisplaySettingsData.DrawLineType.valueOf(style.getParamValue("drawLineType", displaySettingsData.drawLineType.name()));

        displaySettingsData.chartRotationSettings.angleType = XyDisplaySettingsData.AngleType.valueOf(style.getParamValue("chartAngleType", displaySettingsData.chartRotationSettings.angleType.name()));
        displaySettingsData.chartRotationSettings.clockDirectionType = XyDisplaySettingsData.ClockDirectionType.valueOf(style.getParamValue("chartClockDirectionType", displaySettingsData.chartRotationSettings.clockDirectionType.name()));
        displaySettingsData.chartRotationSettings.orientationType = XyDisplaySettingsData.OrientationType.valueOf(style.getParamValue("chartOrientationType", displaySettingsData.chartRotationSettings.orientationType.name()));

        // The plain "color" and "transparency" keys are read after the defaultSymbol keys above,
        // so when both are stored these win.
        displaySettingsData.symbolColorGroup.colorFixed = style.getIntParamValue("color", displaySettingsData.symbolColorGroup.colorFixed);
        displaySettingsData.symbolTransparencyGroup.floatFixed = style.getFloatParamValue("transparency", displaySettingsData.symbolTransparencyGroup.floatFixed);

        // For the index-based attribute keys, the stored text is parsed as an int and used as a
        // position in layer.data's attribute name list. Example: colorAttribute "2" with names [x,
        // y, speed] selects "speed" as the color mapping attribute. A non-numeric value makes
        // parseInt throw NumberFormatException.
        String val = style.getParamValue("colorAttribute");
        if (val != null) {
            displaySettingsData.symbolColorGroup.mappingAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        val = style.getParamValue("transparencyAttribute");
        if (val != null) {
            displaySettingsData.symbolTransparencyGroup.mappingAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        val = style.getParamValue("durationAttribute");
        if (val != null) {
            displaySettingsData.durationAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        // Decodes the end time index into a duration type, overriding the durationType read above.
        // It starts as FIXED; -2 gives MINIMAL, -3 gives MAXIMAL, and any index from 0 up gives
        // ATTRIBUTE plus the attribute name at that index. Any other negative value, such as -1,
        // stays FIXED. Example: "3" with names [t0, t1, dur, tEnd] gives ATTRIBUTE and "tEnd".
        val = style.getParamValue("endTimeAttribute");
        if (val != null) {
            int i = Integer.parseInt(val);
            displaySettingsData.durationType = XyDisplaySettingsData.DurationType.FIXED;
            if (i == -2) {
                displaySettingsData.durationType = XyDisplaySettingsData.DurationType.MINIMAL;
            }
            if (i == -3) {
                displaySettingsData.durationType = XyDisplaySettingsData.DurationType.MAXIMAL;
            }
            if (i >= 0) {
                displaySettingsData.durationType = XyDisplaySettingsData.DurationType.ATTRIBUTE;
                displaySettingsData.endTimeAttributeName = layer.data.getAttributeNames().get(i);
            }
        }
        // Without an explicit flag, duration is used exactly when fixedDuration is positive:
        // fixedDuration 0 gives false and 5 gives true. This relies on fixedDuration having been
        // read above, so that read must stay earlier.
        val = style.getParamValue("useDuration");
        if (val != null) {
            displaySettingsData.useDuration = Boolean.parseBoolean(val);
        } else {
            displaySettingsData.useDuration = displaySettingsData.fixedDuration > 0;
        }
        val = style.getParamValue("groupAttribute");
        if (val != null) {
            displaySettingsData.groupAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        val = style.getParamValue("sizeAttribute");
        if (val != null) {
            displaySettingsData.symbolSizeGroup.attributeAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        val = style.getParamValue("startTimeAttribute");
        if (val != null) {
            displaySettingsData.startTimeAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        val = style.getParamValue("styleAttribute");
        if (val != null) {
            displaySettingsData.symbolOptionGroup.mappingAttributeName = layer.data.getAttributeNames().get(Integer.parseInt(val));
        }
        // When both are stored, defaultStyle overrides the painter chosen from defaultSymbolStyle
        // above.
        val = style.getParamValue("defaultStyle");
        if (val != null) {
            displaySettingsData.symbolOptionGroup.optionFixed = displaySettingsData.findSymbolPainter(val);
        }
        // Replaces the label parts the same way labelValueAttributeName does, and takes precedence
        // because it runs later.
        val = style.getParamValue("labelAttribute");
        if (val != null) {
            displaySettingsData.labelTextGroup.parts.clear();
            displaySettingsData.labelTextGroup.parts.add(new LabelPart("", val, ""));
        }

        // Legacy per-attribute color mappings. Each child group is named after its attribute and
        // holds a type and a "values" group. Children are cast unchecked, so a non-group child
        // throws ClassCastException, and a recognised type without "values" fails with a
        // NullPointerException when iterated.
        Group colors = (Group) style.get("colors");
        if (colors != null) {
            for (Element e : colors.getAllElements()) {
                Group g = (Group) e;
                String attributeName = g.name;
                String type = g.getParamValue("type");
                Group values = (Group) g.get("values");
                if ("ColorRamp".equals(type)) {
                    // For ColorRamp, each param's name is a numeric stop and its value an int
                    // color. The new mapping is emptied before filling so only stored stops
                    // remain; for example, params 0.0=-16777216 and 10.0=-1 give exactly two
                    // stops.
                    NumericColorMapping r = new NumericColorMapping();
                    r.removeAllEntries();
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        r.addColor(Double.parseDouble(p.name), Integer.parseInt(p.value));
                    }
                    // Put into symbolColorGroup's color mappings under the child's attribute name.
                    displaySettingsData.symbolColorGroup.colorMappings.put(attributeName, r);
                } else if ("ColorRules".equals(type)) {
                    DiscreteColorMapping r = new DiscreteColorMapping();
                    r.removeAllMappings();
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        r.addMapping(p.name, Integer.parseInt(p.value));
                    }
                    displaySettingsData.symbolColorGroup.colorMappings.put(attributeName, r);
                } else {
                    // Unknown types are logged and skipped, and the loop continues with the next
                    // attribute.
                    log.error("unknown color-type: " + type);
                }
            }
        }

        // Transparencies reuse the color layout and type names, but each stored color contributes
        // only its alpha channel.
        Group transparencies = (Group) style.get("transparencies");
        if (transparencies != null) {
            for (Element e : transparencies.getAllElements()) {
                Group g = (Group) e;
                String attributeName = g.name;
                String type = g.getParamValue("type");
                Group values = (Group) g.get("values");
                if ("ColorRamp".equals(type)) {
                    NumericFloatMapping r = new NumericFloatMapping();
                    r.removeAllMappings();
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        // The unsigned shift takes the top byte as 0..255 even for negative ints,
                        // and dividing by 255 gives a float between 0 and 1. Example: -16777216
                        // (alpha 255) gives 1.0 and -2147483648 (alpha 128) gives about 0.502. A
                        // signed shift would give -1 and -128 for these.
                        r.addMapping(Double.parseDouble(p.name), (Integer.parseInt(p.value) >>> 24) / 255.0f);
                    }
                    displaySettingsData.symbolTransparencyGroup.floatMappings.put(attributeName, r);
                } else if ("ColorRules".equals(type)) {
                    DiscreteFloatMapping r = new DiscreteFloatMapping();
                    r.removeAllMappings();
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        // The same alpha extraction applies to discrete rules keyed by attribute
                        // value text.
                        r.addMapping(p.name, (Integer.parseInt(p.value) >>> 24) / 255.0f);
                    }
                    displaySettingsData.symbolTransparencyGroup.floatMappings.put(attributeName, r);
                } else {
                    log.error("unknown color-type: " + type);
                }
            }
        }

        // Legacy symbol painter mappings. A child without a "type" counts as discrete, and types
        // other than discrete and numeric are dropped without logging.
        Group styles = (Group) style.get("styles");
        if (styles != null) {
            for (Element e : styles.getAllElements()) {
                Group g = (Group) e;
                String attributeName = g.name;
                String type = g.getParamValue("type", "discrete");
                if ("discrete".equals(type)) {
                    DiscreteOptionMapping<SymbolPainter> dom = new DiscreteOptionMapping<>();
                    Group values = (Group) g.get("values");
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        // Each value is resolved to a painter by name through findSymbolPainter.
                        dom.addMapping(p.name, displaySettingsData.findSymbolPainter(p.value));
                    }
                    displaySettingsData.symbolOptionGroup.optionMappings.put(attributeName, dom);
                }
                if ("numeric".equals(type)) {
                    NumericOptionMapping<SymbolPainter> nom = new NumericOptionMapping<>();
                    Group values = (Group) g.get("values");
                    for (Element e2 : values.getAllElements()) {
                        Param p = (Param) e2;
                        // Numeric mappings parse the param name as a double key; a non-numeric
                        // name throws NumberFormatException.
                        nom.addMapping(Double.parseDouble(p.name), displaySettingsData.findSymbolPainter(p.value));
                    }
                    displaySettingsData.symbolOptionGroup.optionMappings.put(attributeName, nom);
                }
            }
        }
    }

}
