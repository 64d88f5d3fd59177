/*
 * Reads and writes a transit schedule layer's display style as a tree of configuration Groups and
 * named params. Saving runs storeConfiguration, then saveStyle for the layer, which writes the
 * display settings and then the route analysis data into the same group; loading mirrors this
 * through loadConfiguration and loadStyle. The AbstractDisplaySettingsData overloads handle stops
 * and charts, and the AnalyzedTransitRoutesDisplaySettingsData overloads run them first and then
 * handle relations, circles and relation labels. Scalars become params, enums are stored by
 * constant name, and each selector group saves and loads itself in a child group of the same name.
 * Loading passes each field's current value as the fallback and skips absent child groups, so a
 * partial style leaves the other settings as they were.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopAreaGenerationMethod;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

/**
 * Stateless helper whose methods are all static; the caller owns the Group tree and the layer's
 * settings objects, which are changed in place.
 */
public class TransitScheduleStylesIO {

	/**
	 * Creates a fresh child group named "style" under config and fills it, so loadConfiguration
	 * can find it again under that same key.
	 */
	public static void storeConfiguration(Group config, TransitScheduleLayer layer) {
		Group g = config.addGroup("style");
		saveStyle(g, layer);
	}

	/**
	 * Prefers the "style" child written by storeConfiguration and falls back to a "currentStyle"
	 * child only when "style" is missing or is not a Group; if neither is a Group, the layer is
	 * not touched at all.
	 */
	public static void loadConfiguration(Group config, TransitScheduleLayer layer) {
		Element style = config.get("style");
		if (style instanceof Group)
			loadStyle((Group) style, layer);
		else {
			Element currentStyle = config.get("currentStyle");
			if (currentStyle instanceof Group)
				loadStyle((Group) currentStyle, layer);
		}
	}

	/**
	 * Display settings go first and analysis data second, into one shared group; loadStyle for the
	 * layer reads in the same order, so both parts share one key namespace inside that group.
	 */
	public static void saveStyle(Group style, TransitScheduleLayer layer) {
		saveStyle(style, layer.displaySettingsData);
		TransitRouteAnalysisDataUtils.saveAnalysisData(style, layer);
	}

	/**
	 * Writes the settings shared by every display settings type: flat params for stop size, stop
	 * areas and visibility, the three chart rotation enums by name, and one child group per
	 * selector. Kept private, so outside callers reach it only through the layer overload or the
	 * analyzed-routes overload.
	 */
	private static void saveStyle(Group style, AbstractDisplaySettingsData displaySettingsData) {
		// Stored under the key "size", not under the field name; loadStyle reads "size" back into
		// stopGlobalSize as a float.
		style.addParam("size", displaySettingsData.stopGlobalSize);
		style.addParam("stopAbsoluteSize", Boolean.toString(displaySettingsData.stopAbsoluteSize));
		style.addParam("stopSizeScaleFactor", Float.toString(displaySettingsData.stopSizeScaleFactor));
		style.addParam("useStopAreas", displaySettingsData.useStopAreas);
		style.addParam("stopAreaCoordinateTolerance", displaySettingsData.stopAreaCoordinateTolerance);
		// Stored as the enum constant's name, so renaming a StopAreaGenerationMethod constant
		// makes older saved styles fail in valueOf on load.
		style.addParam("stopAreaMethod", displaySettingsData.stopAreaGenerationMethod.name());
		style.addParam("showStops", displaySettingsData.showStops);
		style.addParam("showStopLabels", displaySettingsData.showStopLabels);
		style.addParam("showCharts", displaySettingsData.showCharts);

		// The three rotation enums are stored by name for the same reason; their keys are prefixed
		// with "chart" and loadStyle must use the same keys.
		style.addParam("chartAngleType", displaySettingsData.chartRotationSettings.angleType.name());
		style.addParam("chartClockDirectionType", displaySettingsData.chartRotationSettings.clockDirectionType.name());
		style.addParam("chartOrientationType", displaySettingsData.chartRotationSettings.orientationType.name());

		// Each selector gets its own freshly added child group, and the selector writes its own
		// contents into it; the child's name is the key loadStyle looks up, so the two lists of
		// names must stay in step.
		Group stopColorGroup = style.addGroup("stopColorGroup");
		displaySettingsData.stopColorGroup.saveStyle(stopColorGroup);

		Group stopTransparencyGroup = style.addGroup("stopTransparencyGroup");
		displaySettingsData.stopTransparencyGroup.saveStyle(stopTransparencyGroup);

		Group stopSizeGroup = style.addGroup("stopSizeGroup");
		displaySettingsData.stopSizeGroup.saveStyle(stopSizeGroup);

		Group stopLabelTextGroup = style.addGroup("stopLabelTextGroup");
		displaySettingsData.stopLabelTextGroup.saveStyle(stopLabelTextGroup);

		Group stopLabelColorGroup = style.addGroup("stopLabelColorGroup");
		displaySettingsData.stopLabelColorGroup.saveStyle(stopLabelColorGroup);

		Group stopLabelBackgroundColorGroup = style.addGroup("stopLabelBackgroundColorGroup");
		displaySettingsData.stopLabelBackgroundColorGroup.saveStyle(stopLabelBackgroundColorGroup);

		Group stopLabelTransparencyGroup = style.addGroup("stopLabelTransparencyGroup");
		displaySettingsData.stopLabelTransparencyGroup.saveStyle(stopLabelTransparencyGroup);

		Group stopLabelFontGroup = style.addGroup("stopLabelFontGroup");
		displaySettingsData.stopLabelFontGroup.saveStyle(stopLabelFontGroup);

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
	}

	/**
	 * The cast makes Java pick the AbstractDisplaySettingsData overload; without it, overload
	 * resolution would choose this more specific method again and recurse without end.
	 */
	public static void saveStyle(Group style, AnalyzedTransitRoutesDisplaySettingsData displaySettingsData) {
		saveStyle(style, (AbstractDisplaySettingsData) displaySettingsData);
		// Relation and circle flags and sizes are written as strings; the colors are written as
		// decimal int strings, which getIntParamValue reads back on load.
		style.addParam("showRelations", Boolean.toString(displaySettingsData.showRelations));
		style.addParam("showArrow", Boolean.toString(displaySettingsData.showArrow));
		style.addParam("drawCircle", Boolean.toString(displaySettingsData.drawCircle));
		style.addParam("fillCircle", Boolean.toString(displaySettingsData.fillCircle));
		style.addParam("circleRadius", Float.toString(displaySettingsData.circleRadius));
		style.addParam("circleWidth", Float.toString(displaySettingsData.circleWidth));
		style.addParam("circleLineColor", Integer.toString(displaySettingsData.circleLineColor));
		style.addParam("circleFillColor", Integer.toString(displaySettingsData.circleFillColor));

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

		// Relation label params are written between the relation groups and the relation label
		// groups; loadStyle reads them in the same relative position.
		style.addParam("showRelationLabels", Boolean.toString(displaySettingsData.showRelationLabels));
		style.addParam("relationLabelScaleWithZoom", Boolean.toString(displaySettingsData.relationLabelScaleWithZoom));
		// The lower limit flag and its float value are saved as two separate params, so either one
		// can be present in a style without the other.
		style.addParam("relationLabelScaleWithZoomUseLowerLimit",
				Boolean.toString(displaySettingsData.relationLabelScaleWithZoomUseLowerLimit));
		style.addParam("relationLabelScaleWithZoomLowerLimit",
				Float.toString(displaySettingsData.relationLabelScaleWithZoomLowerLimit));

		Group relationLabelTextGroup = style.addGroup("relationLabelTextGroup");
		displaySettingsData.relationLabelTextGroup.saveStyle(relationLabelTextGroup);

		Group relationLabelColorGroup = style.addGroup("relationLabelColorGroup");
		displaySettingsData.relationLabelColorGroup.saveStyle(relationLabelColorGroup);

		Group relationLabelBackgroundColorGroup = style.addGroup("relationLabelBackgroundColorGroup");
		displaySettingsData.relationLabelBackgroundColorGroup.saveStyle(relationLabelBackgroundColorGroup);

		Group relationLabelTransparencyGroup = style.addGroup("relationLabelTransparencyGroup");
		displaySettingsData.relationLabelTransparencyGroup.saveStyle(relationLabelTransparencyGroup);

		Group relationLabelFontGroup = style.addGroup("relationLabelFontGroup");
		displaySettingsData.relationLabelFontGroup.saveStyle(relationLabelFontGroup);

		Group relationLabelSizeGroup = style.addGroup("relationLabelSizeGroup");
		displaySettingsData.relationLabelSizeGroup.saveStyle(relationLabelSizeGroup);
	}

	/**
	 * @param style
	 *            configuration node that contains the style parameters to be
	 *            loaded for the layer
	 */
	public static void loadStyle(Group style, TransitScheduleLayer layer) {
		loadStyle(style, layer.displaySettingsData);
		TransitRouteAnalysisDataUtils.loadAnalysisData(style, layer);
	}

	/**
	 * Reads the settings that the private saveStyle writes, plus several keys (symbolColorType,
	 * symbolColorDefault, symbolColorMappingAttributeName, symbolColorMappings, symbolSize... and
	 * color) that no save method in this class writes. Those extra keys are read first, so any
	 * stopColorGroup or stopSizeGroup child read further down is applied after them and wins.
	 */
	public static void loadStyle(Group style, AbstractDisplaySettingsData displaySettingsData) {
		// valueOf throws IllegalArgumentException if the stored string is not a PropertyType
		// constant name; if the key is missing, the current type's name is used as the fallback,
		// so the type stays the same.
		displaySettingsData.stopColorGroup.type =
				SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolColorType", displaySettingsData.stopColorGroup.type.name()));
		displaySettingsData.stopColorGroup.colorFixed = style.getIntParamValue("symbolColorDefault", displaySettingsData.stopColorGroup.colorFixed);
		displaySettingsData.stopColorGroup.mappingAttributeName =
				style.getParamValue("symbolColorMappingAttributeName", displaySettingsData.stopColorGroup.mappingAttributeName);

		// The mappings are loaded into the selector's existing mapping collection only when the
		// element is a Group; a missing or non-group element leaves the current mappings
		// unchanged.
		Element symbolColorMappingsGroup = style.get("symbolColorMappings");
		if (symbolColorMappingsGroup instanceof Group)
			ConfigUtils.loadColorMappings((Group) symbolColorMappingsGroup, displaySettingsData.stopColorGroup.colorMappings);

		displaySettingsData.stopSizeGroup.type =
				SelectorGroup.PropertyType.valueOf(style.getParamValue("symbolSizeType", displaySettingsData.stopSizeGroup.type.name()));
		displaySettingsData.stopSizeGroup.floatFixed = style.getFloatParamValue("symbolSizeDefault", displaySettingsData.stopSizeGroup.floatFixed);
		displaySettingsData.stopSizeGroup.mappingAttributeName =
				style.getParamValue("symbolSizeMappingAttributeName", displaySettingsData.stopSizeGroup.mappingAttributeName);

		Element symbolSizeMappingsGroup = style.get("symbolSizeMappings");
		if (symbolSizeMappingsGroup instanceof Group)
			ConfigUtils.loadFloatMappings((Group) symbolSizeMappingsGroup, displaySettingsData.stopSizeGroup.floatMappings);

		// Read after symbolColorDefault, so when both keys are present, "color" decides
		// colorFixed. Integer.parseInt throws NumberFormatException on non-numeric text, and null
		// means the key is absent and nothing changes.
		String col = style.getParamValue("color");
		if (col != null)
			displaySettingsData.stopColorGroup.colorFixed = Integer.parseInt(col);

		// From here on, each flat field is read with its current value as the fallback, so keys
		// missing from the style keep the values the settings already had.
		displaySettingsData.stopGlobalSize = style.getFloatParamValue("size", displaySettingsData.stopGlobalSize);
		displaySettingsData.stopAbsoluteSize = style.getBooleanParamValue("stopAbsoluteSize", displaySettingsData.stopAbsoluteSize);
		displaySettingsData.stopSizeScaleFactor = style.getFloatParamValue("stopSizeScaleFactor", displaySettingsData.stopSizeScaleFactor);
		displaySettingsData.useStopAreas = style.getBooleanParamValue("useStopAreas", displaySettingsData.useStopAreas);
		displaySettingsData.stopAreaCoordinateTolerance =
				style.getDoubleParamValue("stopAreaCoordinateTolerance", displaySettingsData.stopAreaCoordinateTolerance);
		// Same valueOf pattern as the selector type: an unknown stored name throws, while a
		// missing key keeps the current method.
		displaySettingsData.stopAreaGenerationMethod =
				StopAreaGenerationMethod.valueOf(style.getParamValue("stopAreaMethod", displaySettingsData.stopAreaGenerationMethod.name()));
		displaySettingsData.showStops = style.getBooleanParamValue("showStops", displaySettingsData.showStops);
		displaySettingsData.showStopLabels = style.getBooleanParamValue("showStopLabels", displaySettingsData.showStopLabels);
		displaySettingsData.showCharts = style.getBooleanParamValue("showCharts", displaySettingsData.showCharts);

		// The three rotation enums are read from the same "chart..." keys that the private
		// saveStyle writes, each falling back to its current constant.
		displaySettingsData.chartRotationSettings.angleType = AbstractDisplaySettingsData.AngleType
				.valueOf(style.getParamValue("chartAngleType", displaySettingsData.chartRotationSettings.angleType.name()));
		displaySettingsData.chartRotationSettings.clockDirectionType = AbstractDisplaySettingsData.ClockDirectionType.valueOf(
				style.getParamValue("chartClockDirectionType", displaySettingsData.chartRotationSettings.clockDirectionType.name()));
		displaySettingsData.chartRotationSettings.orientationType = AbstractDisplaySettingsData.OrientationType.valueOf(
				style.getParamValue("chartOrientationType", displaySettingsData.chartRotationSettings.orientationType.name()));

		// Each child group is looked up by the name the save side used and applied only if it
		// really is a Group. This happens after the flat symbol keys above, so values saved inside
		// stopColorGroup and stopSizeGroup override those keys.
		Element stopColorGroup = style.get("stopColorGroup");
		if (stopColorGroup instanceof Group)
			displaySettingsData.stopColorGroup.loadStyle((Group) stopColorGroup);

		Element stopTransparencyGroup = style.get("stopTransparencyGroup");
		if (stopTransparencyGroup instanceof Group)
			displaySettingsData.stopTransparencyGroup.loadStyle((Group) stopTransparencyGroup);

		Element stopSizeGroup = style.get("stopSizeGroup");
		if (stopSizeGroup instanceof Group)
			displaySettingsData.stopSizeGroup.loadStyle((Group) stopSizeGroup);

		Element stopLabelTextGroup = style.get("stopLabelTextGroup");
		if (stopLabelTextGroup instanceof Group)
			displaySettingsData.stopLabelTextGroup.loadStyle((Group) stopLabelTextGroup);

		Element stopLabelColorGroup = style.get("stopLabelColorGroup");
		if (stopLabelColorGroup instanceof Group)
			displaySettingsData.stopLabelColorGroup.loadStyle((Group) stopLabelColorGroup);

		Element stopLabelBackgroundColorGroup = style.get("stopLabelBackgroundColorGroup");
		if (stopLabelBackgroundColorGroup instanceof Group)
			displaySettingsData.stopLabelBackgroundColorGroup.loadStyle((Group) stopLabelBackgroundColorGroup);

		Element stopLabelTransparencyGroup = style.get("stopLabelTransparencyGroup");
		if (stopLabelTransparencyGroup instanceof Group)
			displaySettingsData.stopLabelTransparencyGroup.loadStyle((Group) stopLabelTransparencyGroup);

		Element stopLabelFontGroup = style.get("stopLabelFontGroup");
		if (stopLabelFontGroup instanceof Group)
			displaySettingsData.stopLabelFontGroup.loadStyle((Group) stopLabelFontGroup);

		// Chart selector groups follow the same rule: an absent child leaves that selector exactly
		// as it was.
		Element chartOptionGroup = style.get("chartOptionGroup");
		if (chartOptionGroup instanceof Group)
			displaySettingsData.chartOptionGroup.loadStyle((Group) chartOptionGroup);

		Element chartColorGroup = style.get("chartColorGroup");
		if (chartColorGroup instanceof Group)
			displaySettingsData.chartColorGroup.loadStyle((Group) chartColorGroup);

		Element chartTransparencyGroup = style.get("chartTransparencyGroup");
		if (chartTransparencyGroup instanceof Group)
			displaySettingsData.chartTransparencyGroup.loadStyle((Group) chartTransparencyGroup);

		Element chartSizeGroup = style.get("chartSizeGroup");
		if (chartSizeGroup instanceof Group)
			displaySettingsData.chartSizeGroup.loadStyle((Group) chartSizeGroup);

		Element chartRotationGroup = style.get("chartRotationGroup");
		if (chartRotationGroup instanceof Group)
			displaySettingsData.chartRotationGroup.loadStyle((Group) chartRotationGroup);
	}

	/**
	 * @param style
	 *            configuration node that contains the style parameters to be
	 *            loaded into the display settings
	 */
	public static void loadStyle(Group style, AnalyzedTransitRoutesDisplaySettingsData displaySettingsData) {
		loadStyle(style, (AbstractDisplaySettingsData) displaySettingsData);
		// Circle and relation flags fall back to their current values; circleLineColor and
		// circleFillColor are parsed as ints, matching the Integer.toString form used on save.
		displaySettingsData.showRelations = style.getBooleanParamValue("showRelations", displaySettingsData.showRelations);
		displaySettingsData.showArrow = style.getBooleanParamValue("showArrow", displaySettingsData.showArrow);
		displaySettingsData.drawCircle = style.getBooleanParamValue("drawCircle", displaySettingsData.drawCircle);
		displaySettingsData.fillCircle = style.getBooleanParamValue("fillCircle", displaySettingsData.fillCircle);
		displaySettingsData.circleRadius = style.getFloatParamValue("circleRadius", displaySettingsData.circleRadius);
		displaySettingsData.circleWidth = style.getFloatParamValue("circleWidth", displaySettingsData.circleWidth);
		displaySettingsData.circleLineColor = style.getIntParamValue("circleLineColor", displaySettingsData.circleLineColor);
		displaySettingsData.circleFillColor = style.getIntParamValue("circleFillColor", displaySettingsData.circleFillColor);

		// Relation selector groups are applied only when present as Groups, under the same child
		// names that saveStyle for the analyzed routes writes.
		Element relationAttributeGroup = style.get("relationAttributeGroup");
		if (relationAttributeGroup instanceof Group)
			displaySettingsData.relationAttributeGroup.loadStyle((Group) relationAttributeGroup);

		Element relationOptionGroup = style.get("relationOptionGroup");
		if (relationOptionGroup instanceof Group)
			displaySettingsData.relationOptionGroup.loadStyle((Group) relationOptionGroup);

		Element relationColorGroup = style.get("relationColorGroup");
		if (relationColorGroup instanceof Group)
			displaySettingsData.relationColorGroup.loadStyle((Group) relationColorGroup);

		Element relationTransparencyGroup = style.get("relationTransparencyGroup");
		if (relationTransparencyGroup instanceof Group)
			displaySettingsData.relationTransparencyGroup.loadStyle((Group) relationTransparencyGroup);

		Element relationWidthGroup = style.get("relationWidthGroup");
		if (relationWidthGroup instanceof Group)
			displaySettingsData.relationWidthGroup.loadStyle((Group) relationWidthGroup);

		Element relationArrowSizeGroup = style.get("relationArrowSizeGroup");
		if (relationArrowSizeGroup instanceof Group)
			displaySettingsData.relationArrowSizeGroup.loadStyle((Group) relationArrowSizeGroup);

		// The three zoom-scaling values are read independently, so a style that holds only the
		// flag keeps the current lower limit and its use flag.
		displaySettingsData.showRelationLabels = style.getBooleanParamValue("showRelationLabels", displaySettingsData.showRelationLabels);
		displaySettingsData.relationLabelScaleWithZoom =
				style.getBooleanParamValue("relationLabelScaleWithZoom", displaySettingsData.relationLabelScaleWithZoom);
		displaySettingsData.relationLabelScaleWithZoomUseLowerLimit = style.getBooleanParamValue("relationLabelScaleWithZoomUseLowerLimit",
				displaySettingsData.relationLabelScaleWithZoomUseLowerLimit);
		displaySettingsData.relationLabelScaleWithZoomLowerLimit =
				style.getFloatParamValue("relationLabelScaleWithZoomLowerLimit", displaySettingsData.relationLabelScaleWithZoomLowerLimit);

		// Relation label groups come last, mirroring the save order; each one is skipped when its
		// child is missing or is not a Group.
		Element relationLabelTextGroup = style.get("relationLabelTextGroup");
		if (relationLabelTextGroup instanceof Group)
			displaySettingsData.relationLabelTextGroup.loadStyle((Group) relationLabelTextGroup);

		Element relationLabelColorGroup = style.get("relationLabelColorGroup");
		if (relationLabelColorGroup instanceof Group)
			displaySettingsData.relationLabelColorGroup.loadStyle((Group) relationLabelColorGroup);

		Element relationLabelBackgroundColorGroup = style.get("relationLabelBackgroundColorGroup");
		if (relationLabelBackgroundColorGroup instanceof Group)
			displaySettingsData.relationLabelBackgroundColorGroup.loadStyle((Group) relationLabelBackgroundColorGroup);

		Element relationLabelTransparencyGroup = style.get("relationLabelTransparencyGroup");
		if (relationLabelTransparencyGroup instanceof Group)
			displaySettingsData.relationLabelTransparencyGroup.loadStyle((Group) relationLabelTransparencyGroup);

		Element relationLabelFontGroup = style.get("relationLabelFontGroup");
		if (relationLabelFontGroup instanceof Group)
			displaySettingsData.relationLabelFontGroup.loadStyle((Group) relationLabelFontGroup);

		Element relationLabelSizeGroup = style.get("relationLabelSizeGroup");
		if (relationLabelSizeGroup instanceof Group)
			displaySettingsData.relationLabelSizeGroup.loadStyle((Group) relationLabelSizeGroup);
	}
}
