/*
 * Holds the style options of the OD zone query as public, mutable fields that the settings panel
 * writes directly. The constructor seeds the five numeric mappings with default stops. saveStyle
 * and loadStyle copy every field except attributeId into and out of a config Group under fixed
 * keys. loadStyle passes each scalar field's current value as the fallback, so a key missing from
 * the group leaves that field unchanged. Each mapping is read back from the child group that
 * saveStyle wrote under the same name.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Group;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;
import java.util.UUID;

class Settings {
    /**
     * The panel maps combo-box indices 0 to 3 onto these constants in declaration order. saveStyle
     * stores the constant's name, not its ordinal.
     */
    public static enum RelationStyle {
        STRAIGHT, DIRECTED_CURVE, CURVED, AGGREGATED_DIRECTIONS
    }

    /**
     * Selects how related zones are coloured. The panel's zone combo box lists the four values in
     * this same order by index.
     */
    public static enum ZoneColorStyle {
        DEFAULT, NONE, INCOMING, OUTGOING
    }

    /**
     * UUID of the OD attribute whose values feed the relation dialogs; it is null until an
     * attribute is chosen. saveStyle and loadStyle leave it out, and in this code it is set by the
     * panel's attribute chooser.
     */
    public UUID attributeId = null;
    public boolean showBorder = true;
    /**
     * Packed ARGB colour int, the same form that Color.getRGB returns and that the border
     * ColorButton reads and writes.
     */
    public int borderColor = 0xFFFF8800;
    public float borderWidth = 2.0f;
    public boolean showOutgoing = true;
    public boolean showIncoming = true;
    public float relationWidth = 2.0f;
    public RelationStyle relationStyle = RelationStyle.STRAIGHT;
    public ZoneColorStyle zoneColorStyle = ZoneColorStyle.DEFAULT;
    public NumericColorMapping zonesColorRamp = new NumericColorMapping();
    public NumericColorMapping incomingColors = new NumericColorMapping();
    public NumericColorMapping outgoingColors = new NumericColorMapping();
    public NumericFloatMapping incomingWidths = new NumericFloatMapping();
    public NumericFloatMapping outgoingWidths = new NumericFloatMapping();

    /**
     * Seeds each mapping with default stops. The zone ramp has three colour stops at 0, 500 and
     * 5000. Each relation colour ramp has two stops, at 0 and 5000. Each width mapping maps 0 to
     * width 1 and 5000 to width 5, with interpolation switched on for values in between.
     */
    public Settings() {
        zonesColorRamp.addColor(0.0, Color.WHITE.getRGB());
        zonesColorRamp.addColor(500.0, Color.BLUE.getRGB());
        zonesColorRamp.addColor(5000.0, Color.RED.getRGB());
        incomingColors.addColor(0, Color.RED.getRGB());
        incomingColors.addColor(5000, Color.YELLOW.getRGB());
        outgoingColors.addColor(0, Color.RED.getRGB());
        outgoingColors.addColor(5000, Color.YELLOW.getRGB());
        incomingWidths.addMapping(0, 1f);
        incomingWidths.addMapping(5000, 5f);
        incomingWidths.setInterpolating(true);
        outgoingWidths.addMapping(0, 1f);
        outgoingWidths.addMapping(5000, 5f);
        outgoingWidths.setInterpolating(true);
    }

    /**
     * Writes scalars as params and each mapping into its own child group. Enums are written as
     * name() strings so that loadStyle can turn them back into constants with valueOf.
     */
    public void saveStyle(Group style) {
        style.addParam("showBorder", showBorder);
        style.addParam("borderColor", borderColor);
        style.addParam("borderWidth", borderWidth);
        style.addParam("showOutgoing", showOutgoing);
        style.addParam("showIncoming", showIncoming);
        style.addParam("relationWidth", relationWidth);
        style.addParam("relationStyle", relationStyle.name());
        style.addParam("zoneColorStyle", zoneColorStyle.name());
        ConfigUtils.storeColorRamp(style.addGroup("zonesColors"), zonesColorRamp);
        ConfigUtils.storeColorRamp(style.addGroup("incomingColors"), incomingColors);
        ConfigUtils.storeColorRamp(style.addGroup("outgoingColors"), outgoingColors);
        ConfigUtils.storeDoubleToFloatMapping(style.addGroup("incomingWidths"), incomingWidths);
        ConfigUtils.storeDoubleToFloatMapping(style.addGroup("outgoingWidths"), outgoingWidths);
    }
    
    public void loadStyle(Group style) {
        showBorder = style.getBooleanParamValue("showBorder", showBorder);
        borderColor = style.getIntParamValue("borderColor", borderColor);
        borderWidth = style.getFloatParamValue("borderWidth", borderWidth);
        showOutgoing = style.getBooleanParamValue("showOutgoing", showOutgoing);
        showIncoming = style.getBooleanParamValue("showIncoming", showIncoming);
        relationWidth = style.getFloatParamValue("relationWidth", relationWidth);
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming an enum constant breaks styles saved under the old name.
        relationStyle = RelationStyle.valueOf(style.getParamValue("relationStyle", relationStyle.name()));
        zoneColorStyle = ZoneColorStyle.valueOf(style.getParamValue("zoneColorStyle", zoneColorStyle.name()));
        // Each mapping is read from the child group that saveStyle created under the same key, so
        // the key names here must stay in step with those in saveStyle.
        ConfigUtils.loadColorRamp((Group) style.get("zonesColors"), zonesColorRamp);
        ConfigUtils.loadColorRamp((Group) style.get("incomingColors"), incomingColors);
        ConfigUtils.loadColorRamp((Group) style.get("outgoingColors"), outgoingColors);
        ConfigUtils.loadDoubleToFloatMapping((Group) style.get("incomingWidths"), incomingWidths);
        ConfigUtils.loadDoubleToFloatMapping((Group) style.get("outgoingWidths"), outgoingWidths);
    }
}
