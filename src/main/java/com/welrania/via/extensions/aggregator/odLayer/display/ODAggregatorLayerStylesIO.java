/*
 * Saves an OD layer's display style into a tree of config groups and parameters, and reads it back
 * onto the same layer. storeConfiguration and loadConfiguration wrap saveStyle and loadStyle under
 * a child named "style". saveStyle writes the base aggregator style, then flat parameters, then
 * one child group per visual property, each filled by that property object's own saveStyle, plus a
 * relationSettingsGroup written inline. loadStyle mirrors this by name and overwrites fields on
 * the display settings object the layer returns. The layer's state therefore changes in place
 * rather than being replaced.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.via.extensions.aggregator.common.display.AggregatorLayerStylesIO;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.RelationSettings;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

/**
 * Reads and writes the OD layer style. Parameter names must match between saveStyle and loadStyle,
 * or saved values are lost when loaded.
 */
public class ODAggregatorLayerStylesIO extends AggregatorLayerStylesIO {

	/**
	 * The style is written under a child group named "style", which loadConfiguration looks up.
	 */
	public static void storeConfiguration( Group config, ODAggregatorLayer layer, LayerStylesHandler stylesHandler )  {
		// addGroup returns the new child, so saveStyle writes into it rather than into config
		// itself.
		Group g = config.addGroup("style");
		saveStyle(g, layer, stylesHandler);
	}

	/**
	 * Counterpart of storeConfiguration: it reads only the "style" child and ignores anything else
	 * in config.
	 */
	public static void loadConfiguration(Group config, ODAggregatorLayer layer, LayerStylesHandler stylesHandler) {
		Element style = config.get("style");
		// A missing "style" entry, or one that is not a group, leaves the current settings
		// unchanged.
		if(style instanceof Group) {
			loadStyle((Group) style, layer, stylesHandler);
		}
	}

	/**
	 * Can also be called directly on any group; the parameter and child-group names written here
	 * are the format that loadStyle looks up.
	 */
	public static void saveStyle( Group style, ODAggregatorLayer layer, LayerStylesHandler stylesHandler )  {
		// The shared aggregator style is written first, in the same order that loadStyle reads it
		// back.
		AggregatorLayerStylesIO.saveStyle(style, layer, stylesHandler);

		// The settings object is read as it stands when this runs, so the saved style is a
		// snapshot of the current display state.
		ODAggregatorDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

		// Booleans are written as "true" or "false" through Boolean.toString and parsed back by
		// getBooleanParamValue.
		style.addParam( "showRelation", Boolean.toString(displaySettingsData.showRelation));
		style.addParam( "showRelationLabel", Boolean.toString(displaySettingsData.showRelationLabel));
		// The key says "Scales" while the field says "Scale". loadStyle reads the same key, so
		// renaming either one breaks existing saved styles.
		style.addParam( "relationLabelScalesWithZoom", displaySettingsData.relationLabelScaleWithZoom);
		// Unlike the surrounding lines, the raw field is passed without a toString conversion, so
		// this relies on an addParam overload for the field's type; loadStyle reads it back as a
		// float.
		style.addParam( "relationLabelScaleWithZoomLowerLimit", displaySettingsData.relationLabelScaleWithZoomLowerLimit);
		style.addParam( "relationLabelScaleWithZoomUseLowerLimit", displaySettingsData.relationLabelScaleWithZoomUseLowerLimit);
		style.addParam( "showArrow", Boolean.toString(displaySettingsData.showArrow));

		style.addParam( "drawCircle", Boolean.toString(displaySettingsData.drawCircle));
		style.addParam( "fillCircle", Boolean.toString(displaySettingsData.fillCircle));
		// Float.toString turns a radius of 2.5 into "2.5", which getFloatParamValue parses back to
		// the same value.
		style.addParam( "circleRadius", Float.toString(displaySettingsData.circleRadius));
		style.addParam( "circleWidth", Float.toString(displaySettingsData.circleWidth));
		// Colours are stored as plain decimal ints, so a negative value such as -1 is written as
		// "-1" and read back by getIntParamValue.
		style.addParam( "circleLineColor", Integer.toString(displaySettingsData.circleLineColor));
		style.addParam( "circleFillColor", Integer.toString(displaySettingsData.circleFillColor));

		// Each property object serializes itself into its own named child. The child name must
		// match the name loadStyle passes to style.get, or that property is skipped on load.
		Group relationAttributeGroup = style.addGroup("relationAttributeGroup");
		displaySettingsData.relationAttributeGroup.saveStyle(relationAttributeGroup);

		Group relationOptionGroup = style.addGroup("relationOptionGroup");
		displaySettingsData.relationOptionGroup.saveStyle(relationOptionGroup);

		Group relationColorGroup = style.addGroup("relationColorGroup");
		displaySettingsData.relationColorGroup.saveStyle(relationColorGroup);

		Group relationTransparencyGroup = style.addGroup("relationTransparencyGroup");
		displaySettingsData.relationTransparencyGroup.saveStyle(relationTransparencyGroup);

		Group relationWidthGroup = style.addGroup("relationWidthGroup");
		displaySettingsData.relationWidthGroup.saveStyle(relationWidthGroup);

		Group relationArrowSizeGroup = style.addGroup("relationArrowSizeGroup");
		displaySettingsData.relationArrowSizeGroup.saveStyle(relationArrowSizeGroup);

		{
			// Relation settings are written field by field here instead of through a saveStyle
			// method on the settings object, so any new field needs a matching line in loadStyle.
			RelationSettings relationSettings = displaySettingsData.relationSettings;
			Group relationSettingsGroup = style.addGroup("relationSettingsGroup");
			relationSettingsGroup.addParam("includeIntraZonalRelations", relationSettings.includeIntraZonalRelations);
			// toString is called on relationFilter, so it must be non-null when saving.
			relationSettingsGroup.addParam("relationFilter", relationSettings.relationFilter.toString());
			// Raw values are passed to addParam, and loadStyle reads these four back with
			// getDoubleParamValue.
			relationSettingsGroup.addParam("topRelationsAbsValue", relationSettings.topRelationsAbsValue);
			relationSettingsGroup.addParam("topRelationsRelValue", relationSettings.topRelationsRelValue);
			relationSettingsGroup.addParam("bottomRelationsAbsValue", relationSettings.bottomRelationsAbsValue);
			relationSettingsGroup.addParam("bottomRelationsRelValue", relationSettings.bottomRelationsRelValue);
			// numRelations is written as a long string but read back with getIntParamValue.
			relationSettingsGroup.addParam("numRelations", Long.toString(relationSettings.numRelations));
		}

		// The label groups follow relationSettingsGroup, but loading finds every child by name, so
		// their order is not significant.
		Group relationLabelTextGroup = style.addGroup("relationLabelTextGroup");
		displaySettingsData.relationLabelTextGroup.saveStyle(relationLabelTextGroup);

		Group relationLabelSizeGroup = style.addGroup("relationLabelSizeGroup");
		displaySettingsData.relationLabelSizeGroup.saveStyle(relationLabelSizeGroup);

		Group relationLabelColorGroup = style.addGroup("relationLabelColorGroup");
		displaySettingsData.relationLabelColorGroup.saveStyle(relationLabelColorGroup);
		Group relationLabelBackgroundColorGroup = style.addGroup("relationLabelBackgroundColorGroup");
		displaySettingsData.relationLabelBackgroundColorGroup.saveStyle(relationLabelBackgroundColorGroup);
		Group relationLabelTransparencyGroup = style.addGroup("relationLabelTransparencyGroup");
		displaySettingsData.relationLabelTransparencyGroup.saveStyle(relationLabelTransparencyGroup);
		Group relationLabelFontGroup = style.addGroup("relationLabelFontGroup");
		displaySettingsData.relationLabelFontGroup.saveStyle(relationLabelFontGroup);
	}

	/**
	 * Assigns straight into the layer's existing settings objects, so nothing is rebuilt and
	 * values absent from style stay as they were.
	 */
	public static void loadStyle( Group style, ODAggregatorLayer layer, LayerStylesHandler stylesHandler) {
		// Base settings are loaded first. Each value below falls back to the current setting when
		// its parameter is missing, so older styles keep their defaults.
		AggregatorLayerStylesIO.loadStyle(style, layer, stylesHandler);

		ODAggregatorDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

		// The current value is passed as the default, so a style saved without "showRelation"
		// leaves the flag unchanged instead of resetting it.
		displaySettingsData.showRelation = style.getBooleanParamValue("showRelation", displaySettingsData.showRelation);
		displaySettingsData.showRelationLabel = style.getBooleanParamValue("showRelationLabel", displaySettingsData.showRelationLabel);

		displaySettingsData.relationLabelScaleWithZoom = style.getBooleanParamValue("relationLabelScalesWithZoom", displaySettingsData.relationLabelScaleWithZoom);
		displaySettingsData.relationLabelScaleWithZoomLowerLimit = style.getFloatParamValue("relationLabelScaleWithZoomLowerLimit", displaySettingsData.relationLabelScaleWithZoomLowerLimit);
		displaySettingsData.relationLabelScaleWithZoomUseLowerLimit = style.getBooleanParamValue("relationLabelScaleWithZoomUseLowerLimit", displaySettingsData.relationLabelScaleWithZoomUseLowerLimit);

		displaySettingsData.showArrow = style.getBooleanParamValue("showArrow", displaySettingsData.showArrow);

		displaySettingsData.drawCircle = style.getBooleanParamValue("drawCircle", displaySettingsData.drawCircle);
		displaySettingsData.fillCircle = style.getBooleanParamValue("fillCircle", displaySettingsData.fillCircle);
		displaySettingsData.circleRadius = style.getFloatParamValue("circleRadius", displaySettingsData.circleRadius);
		displaySettingsData.circleWidth = style.getFloatParamValue("circleWidth", displaySettingsData.circleWidth);
		displaySettingsData.circleLineColor = style.getIntParamValue("circleLineColor", displaySettingsData.circleLineColor);
		displaySettingsData.circleFillColor = style.getIntParamValue("circleFillColor", displaySettingsData.circleFillColor);

		// The instanceof check covers two cases: a missing child, where null fails instanceof, and
		// a plain parameter stored under the same name. In both cases the property keeps its
		// current style.
		Element relationAttributeGroup = style.get("relationAttributeGroup");
		if (relationAttributeGroup instanceof Group){
			displaySettingsData.relationAttributeGroup.loadStyle((Group) relationAttributeGroup);
		}
		Element relationOptionGroup = style.get("relationOptionGroup");
		if (relationOptionGroup instanceof Group){
			displaySettingsData.relationOptionGroup.loadStyle((Group) relationOptionGroup);
		}
		Element relationColorGroup = style.get("relationColorGroup");
		if (relationColorGroup instanceof Group){
			displaySettingsData.relationColorGroup.loadStyle((Group) relationColorGroup);
		}
		Element relationTransparencyGroup = style.get("relationTransparencyGroup");
		if (relationTransparencyGroup instanceof Group){
			displaySettingsData.relationTransparencyGroup.loadStyle((Group) relationTransparencyGroup);
		}
		Element relationWidthGroup = style.get("relationWidthGroup");
		if (relationWidthGroup instanceof Group){
			displaySettingsData.relationWidthGroup.loadStyle((Group) relationWidthGroup);
		}
		Element relationArrowSizeGroup = style.get("relationArrowSizeGroup");
		if (relationArrowSizeGroup instanceof Group){
			displaySettingsData.relationArrowSizeGroup.loadStyle((Group) relationArrowSizeGroup);
		}
		{
			// settings refers to the same object held by displaySettingsData, so the assignments
			// below update the layer directly.
			RelationSettings settings = displaySettingsData.relationSettings;
			Element relationSettingsGroup = style.get("relationSettingsGroup");
			// Unlike the parameters above, these are read without fallback values, so the group
			// must hold every key written by saveStyle.
			if (relationSettingsGroup instanceof Group){
				// The getters here take no default, which is what makes every key written by
				// saveStyle required.
				settings.includeIntraZonalRelations = ((Group) relationSettingsGroup).getBooleanParamValue("includeIntraZonalRelations");
				// valueOf needs the exact enum constant name as written by toString in saveStyle.
				// An unknown name throws IllegalArgumentException.
				settings.relationFilter = ODAggregatorDisplaySettingsData.RelationFilter.valueOf(((Group) relationSettingsGroup).getParamValue("relationFilter"));
				// These four values are read as doubles, matching the raw values passed to
				// addParam in saveStyle.
				settings.topRelationsAbsValue = ((Group) relationSettingsGroup).getDoubleParamValue("topRelationsAbsValue");
				settings.topRelationsRelValue = ((Group) relationSettingsGroup).getDoubleParamValue("topRelationsRelValue");
				settings.bottomRelationsAbsValue = ((Group) relationSettingsGroup).getDoubleParamValue("bottomRelationsAbsValue");
				settings.bottomRelationsRelValue = ((Group) relationSettingsGroup).getDoubleParamValue("bottomRelationsRelValue");
				settings.numRelations = ((Group) relationSettingsGroup).getIntParamValue("numRelations");
			}
		}
		// The label groups are guarded the same way as the relation groups above, so a style
		// without label settings leaves the current label display unchanged.
		Element relationLabelTextGroup = style.get("relationLabelTextGroup");
		if (relationLabelTextGroup instanceof Group){
			displaySettingsData.relationLabelTextGroup.loadStyle((Group) relationLabelTextGroup);
		}
		Element relationLabelSizeGroup = style.get("relationLabelSizeGroup");
		if (relationLabelSizeGroup instanceof Group){
			displaySettingsData.relationLabelSizeGroup.loadStyle((Group) relationLabelSizeGroup);
		}
		Element relationLabelColorGroup = style.get("relationLabelColorGroup");
		if (relationLabelColorGroup instanceof Group){
			displaySettingsData.relationLabelColorGroup.loadStyle((Group) relationLabelColorGroup);
		}
		Element relationLabelBackgroundColorGroup = style.get("relationLabelBackgroundColorGroup");
		if (relationLabelBackgroundColorGroup instanceof Group){
			displaySettingsData.relationLabelBackgroundColorGroup.loadStyle((Group) relationLabelBackgroundColorGroup);
		}
		Element relationLabelTransparencyGroup = style.get("relationLabelTransparencyGroup");
		if (relationLabelTransparencyGroup instanceof Group){
			displaySettingsData.relationLabelTransparencyGroup.loadStyle((Group) relationLabelTransparencyGroup);
		}
		// The font group is the last child that saveStyle writes, and loading it finishes the
		// mirror of that method.
		Element relationLabelFontGroup = style.get("relationLabelFontGroup");
		if (relationLabelFontGroup instanceof Group){
			displaySettingsData.relationLabelFontGroup.loadStyle((Group) relationLabelFontGroup);
		}
	}

}
