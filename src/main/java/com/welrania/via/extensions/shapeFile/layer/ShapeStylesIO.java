/*
 * Writes a shape-file layer's display style into a config Group and reads it back, and also reads
 * an older flat layout that has no nested "style" group. storeConfiguration and loadConfiguration
 * are the entry points: the first nests everything under a "style" child, and the second uses that
 * child when it is a Group and otherwise hands the config itself to loadConfigurationDeprecated.
 * saveStyle and loadStyle walk the same sub-groups under the same geometry-type tests, and pass
 * each sub-group to the saveStyle or loadStyle of the matching member of the layer's
 * displaySettingsData. Every method changes the layer's displaySettingsData and timeAction in
 * place and returns nothing.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.extensions.shapeFile.data.Shape.ShapeType;
import com.welrania.via.gui.setupdialog.group.SelectorGroup.PropertyType;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

/**
 * Holds only static methods; all state read or written lives on the ShapeFileLayer passed in.
 */
public class ShapeStylesIO {

	/**
	 * Counterpart of loadConfiguration, which looks for this same "style" child.
	 */
	public static void storeConfiguration (Group config, ShapeFileLayer shapeFileTopologyLayer) {
		Group styleGroup = config.addGroup("style");
		saveStyle(styleGroup, shapeFileTopologyLayer);
	}

	public static void loadConfiguration (Group config, ShapeFileLayer shapeFileTopologyLayer) {
		Element styleGroupElement = config.get("style");
		// A missing "style" entry, or one that is not a Group, is taken as the flat layout with
		// the old keys directly on config.
		if (styleGroupElement instanceof Group) {
			Group styleGroup = (Group)styleGroupElement;
			loadStyle(styleGroup, shapeFileTopologyLayer);
		} else {
			loadConfigurationDeprecated(config, shapeFileTopologyLayer);
		}
	}

	/**
	 * Scalar settings are written as strings first, then one child group per style aspect. The
	 * geometry-type tests here must stay the same as in loadStyle, or groups written here are
	 * skipped on load.
	 */
	public static void saveStyle(Group styleGroup, ShapeFileLayer layer) {
		ShapeDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		styleGroup.addParam("scale", Float.toString(displaySettingsData.scale));
		styleGroup.addParam("timeEnabled", Boolean.toString(layer.timeAction.isEnabled));
		styleGroup.addParam("timeFrom", Integer.toString(layer.timeAction.fromTime));
		styleGroup.addParam("timeTo", Integer.toString(layer.timeAction.toTime));

		// Point options and point size are written only for POINT and MULTI_POINT layers.
		if (layer.shapes.getType() == ShapeType.POINT || layer.shapes.getType() == ShapeType.MULTI_POINT) {
			Group pointOptionGroup = styleGroup.addGroup("pointOptionGroup");
			displaySettingsData.pointOptionGroup.saveStyle(pointOptionGroup);

			Group pointSizeGroup = styleGroup.addGroup("pointSizeGroup");
			displaySettingsData.pointSizeGroup.saveStyle(pointSizeGroup);
		}
		// Line colour and transparency, like line width and the label groups below, are written
		// for every geometry type.
		Group lineColorGroup = styleGroup.addGroup("lineColorGroup");
		displaySettingsData.lineColorGroup.saveStyle(lineColorGroup);
		Group lineTransparencyGroup = styleGroup.addGroup("lineTransparencyGroup");
		displaySettingsData.lineTransparencyGroup.saveStyle(lineTransparencyGroup);

		// Fill groups are written for point and polygon layers; other types get none.
		if (layer.shapes.getType() == ShapeType.POINT || layer.shapes.getType() == ShapeType.MULTI_POINT ||
				layer.shapes.getType() == ShapeType.POLYGON || layer.shapes.getType() == ShapeType.MULTI_POLYGON) {
			Group fillColorGroup = styleGroup.addGroup("fillColorGroup");
			displaySettingsData.fillColorGroup.saveStyle(fillColorGroup);

			Group fillTransparencyGroup = styleGroup.addGroup("fillTransparencyGroup");
			displaySettingsData.fillTransparencyGroup.saveStyle(fillTransparencyGroup);
		}
		Group lineWidthGroup = styleGroup.addGroup("lineWidthGroup");
		displaySettingsData.lineWidthGroup.saveStyle(lineWidthGroup);

		styleGroup.addParam("showLabel", Boolean.toString(displaySettingsData.showLabel));
		Group labelTextGroup = styleGroup.addGroup("labelTextGroup");
		displaySettingsData.labelTextGroup.saveStyle(labelTextGroup);
		Group labelColorGroup = styleGroup.addGroup("labelColorGroup");
		displaySettingsData.labelColorGroup.saveStyle(labelColorGroup);
		Group labelTransparencyGroup = styleGroup.addGroup("labelTransparencyGroup");
		displaySettingsData.labelTransparencyGroup.saveStyle(labelTransparencyGroup);
		Group labelFontGroup = styleGroup.addGroup("labelFontGroup");
		displaySettingsData.labelFontGroup.saveStyle(labelFontGroup);

		// The time attributes are written under "timeDependency", the key loadStyle reads back
		// into timeGroup.
		Group timeDependency = styleGroup.addGroup("timeDependency");
		displaySettingsData.timeGroup.saveStyle(timeDependency);

	}


	/**
	 * Each scalar read passes the current value as its default, and each sub-group is loaded only
	 * when its entry is a Group, so keys missing from a partial file leave the layer's current
	 * settings as they are.
	 */
	public static void loadStyle(Group styleGroup, ShapeFileLayer layer) {
		ShapeDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		// "size" is the key the flat layout uses for the scale. "scale" is read after it, so when
		// both are present "scale" wins: size=2 and scale=3 leave scale at 3.
		displaySettingsData.scale = styleGroup.getFloatParamValue("size", displaySettingsData.scale);
		// saveStyle writes neither "attribute" nor "defaultSize". This line stores whatever
		// getParamValue returns for "attribute", with no fallback default.
		displaySettingsData.lineColorGroup.attributeAttributeName = styleGroup.getParamValue("attribute");
		displaySettingsData.lineWidthGroup.floatFixed = styleGroup.getFloatParamValue("defaultSize", displaySettingsData.lineWidthGroup.floatFixed);
		displaySettingsData.scale = styleGroup.getFloatParamValue("scale", displaySettingsData.scale);
		// The time range and its switch live on timeAction, not on displaySettingsData.
		layer.timeAction.isEnabled = styleGroup.getBooleanParamValue("timeEnabled", layer.timeAction.isEnabled);
		layer.timeAction.fromTime = styleGroup.getIntParamValue("timeFrom", layer.timeAction.fromTime);
		layer.timeAction.toTime = styleGroup.getIntParamValue("timeTo", layer.timeAction.toTime);

		// Same condition as in saveStyle, so point groups are read only for point layers.
		if (layer.shapes.getType() == ShapeType.POINT || layer.shapes.getType() == ShapeType.MULTI_POINT) {
			Element pointOptionGroupElement = styleGroup.get("pointOptionGroup");
			if (pointOptionGroupElement instanceof Group) {
				displaySettingsData.pointOptionGroup.loadStyle((Group)pointOptionGroupElement);
			}

			Element pointSizeGroupElement = styleGroup.get("pointSizeGroup");
			if (pointSizeGroupElement instanceof Group) {
				displaySettingsData.pointSizeGroup.loadStyle((Group)pointSizeGroupElement);
			}
		}

		// Line groups are read for every geometry type, as saveStyle writes them.
		Element lineColorGroupElement = styleGroup.get("lineColorGroup");
		if (lineColorGroupElement instanceof Group) {
			displaySettingsData.lineColorGroup.loadStyle((Group)lineColorGroupElement);
		}

		Element lineTransparencyGroupElement = styleGroup.get("lineTransparencyGroup");
		if (lineTransparencyGroupElement instanceof Group) {
			displaySettingsData.lineTransparencyGroup.loadStyle((Group)lineTransparencyGroupElement);
		}

		// Fill groups are read only for point and polygon layers, as in saveStyle.
		if (layer.shapes.getType() == ShapeType.POINT || layer.shapes.getType() == ShapeType.MULTI_POINT ||
				layer.shapes.getType() == ShapeType.POLYGON || layer.shapes.getType() == ShapeType.MULTI_POLYGON) {
			Element fillColorGroupElement = styleGroup.get("fillColorGroup");
			if (fillColorGroupElement instanceof Group) {
				displaySettingsData.fillColorGroup.loadStyle((Group)fillColorGroupElement);
			}

			Element fillTransparencyGroupElement = styleGroup.get("fillTransparencyGroup");
			if (fillTransparencyGroupElement instanceof Group) {
				displaySettingsData.fillTransparencyGroup.loadStyle((Group)fillTransparencyGroupElement);
			}
		}

		Element lineWidthGroupElement = styleGroup.get("lineWidthGroup");
		if (lineWidthGroupElement instanceof Group) {
			displaySettingsData.lineWidthGroup.loadStyle((Group)lineWidthGroupElement);
		}

		// showLabel is read as a plain parameter; the label groups that follow are nested.
		displaySettingsData.showLabel = styleGroup.getBooleanParamValue("showLabel", displaySettingsData.showLabel);
		Element labelTextGroupElement = styleGroup.get("labelTextGroup");
		if (labelTextGroupElement instanceof Group) {
			displaySettingsData.labelTextGroup.loadStyle((Group)labelTextGroupElement);
		}

		Element labelColorGroupElement = styleGroup.get("labelColorGroup");
		if (labelColorGroupElement instanceof Group) {
			displaySettingsData.labelColorGroup.loadStyle((Group)labelColorGroupElement);
		}

		Element labelTransparencyGroupElement = styleGroup.get("labelTransparencyGroup");
		if (labelTransparencyGroupElement instanceof Group) {
			displaySettingsData.labelTransparencyGroup.loadStyle((Group)labelTransparencyGroupElement);
		}

		Element labelFontGroupElement = styleGroup.get("labelFontGroup");
		if (labelFontGroupElement instanceof Group) {
			displaySettingsData.labelFontGroup.loadStyle((Group)labelFontGroupElement);
		}

		// Read from "timeDependency", the key saveStyle writes for timeGroup.
		Element timeDependencyGroupElement = styleGroup.get("timeDependency");
		if (timeDependencyGroupElement instanceof Group) {
			displaySettingsData.timeGroup.loadStyle((Group)timeDependencyGroupElement);
		}

	}


	/**
	 * Reads the flat layout, where scale, time range and colour data sit directly on config.
	 * Colour data comes from the first of "colors3", "colors2" or "colors" that is present, and
	 * only that one is read.
	 */
	public static void loadConfigurationDeprecated(Group config, ShapeFileLayer shapeFileTopologyLayer) {

		// Every mapped property starts as FIXED. Only the colors3 branches switch some to MAPPING,
		// so the colors2 and colors paths store mappings but leave the FIXED type selected.
		shapeFileTopologyLayer.displaySettingsData.lineColorGroup.type = PropertyType.FIXED;
		shapeFileTopologyLayer.displaySettingsData.fillColorGroup.type = PropertyType.FIXED;
		shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.type = PropertyType.FIXED;
		shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.type = PropertyType.FIXED;
		shapeFileTopologyLayer.displaySettingsData.lineWidthGroup.type = PropertyType.FIXED;
		shapeFileTopologyLayer.displaySettingsData.labelTransparencyGroup.type = PropertyType.FIXED;

		// Each old key is applied only when present. A present but malformed number makes
		// Float.parseFloat or Integer.parseInt throw NumberFormatException, and settings applied
		// before that point stay changed.
		String sizeValue = config.getParamValue("size");
		if (sizeValue != null) {
			float scale = Float.parseFloat(sizeValue);
			shapeFileTopologyLayer.displaySettingsData.scale = scale;
		}

		// Boolean.parseBoolean yields false for any text other than "true" in any letter case, so
		// this read never throws.
		String enabledValue = config.getParamValue("timeEnabled");
		if (enabledValue != null) {
			shapeFileTopologyLayer.timeAction.isEnabled = Boolean.parseBoolean(enabledValue);
		}

		String fromValue = config.getParamValue("timeFrom");
		if (fromValue != null) {
			shapeFileTopologyLayer.timeAction.fromTime = Integer.parseInt(fromValue);
		}

		String toValue = config.getParamValue("timeTo");
		if (toValue != null) {
			shapeFileTopologyLayer.timeAction.toTime = Integer.parseInt(toValue);
		}

		// A missing entry gives null and falls through to the next layout. An entry that exists
		// but is not a Group makes the cast throw ClassCastException.
		Group colors3 = (Group)config.get("colors3");
		Group colors2 = (Group)config.get("colors2");

		if (colors3 != null) {

			// Existing colour mappings are cleared only on this path; the colors2 and colors paths
			// add an entry under their own group name without clearing.
			shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.clear();
			shapeFileTopologyLayer.displaySettingsData.fillColorGroup.colorMappings.clear();

			switch (shapeFileTopologyLayer.shapes.getType()) {
			case POLYGON:
			case MULTI_POLYGON:
				// Each child of colors3 holds one attribute's settings and is named after that
				// attribute. The mapping attribute name comes from the top-level "attribute"
				// parameter and is the same for every child.
				for (Element element : colors3.getAllElements()) {

					Group polygonColorsGroup = (Group)element;

					String attribute = polygonColorsGroup.name;
					shapeFileTopologyLayer.displaySettingsData.lineColorGroup.mappingAttributeName = config.getParamValue("attribute");
					shapeFileTopologyLayer.displaySettingsData.fillColorGroup.mappingAttributeName = config.getParamValue("attribute");
					shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.mappingAttributeName = config.getParamValue("attribute");
					shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.mappingAttributeName = config.getParamValue("attribute");
					shapeFileTopologyLayer.displaySettingsData.lineColorGroup.type = PropertyType.MAPPING;
					shapeFileTopologyLayer.displaySettingsData.fillColorGroup.type = PropertyType.MAPPING;
					shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.type = PropertyType.MAPPING;
					shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.type = PropertyType.MAPPING;

					// Numeric attributes use a ramp keyed by parsed numbers; any other type uses
					// rules keyed by the raw text of the value.
					Class<?> type = shapeFileTopologyLayer.shapes.getAttributeType(attribute);
					if (DoubleUtils.isDoubleCompatibleClass(type)) {

						NumericColorMapping fillMapping = new NumericColorMapping();
						NumericColorMapping lineMapping = new NumericColorMapping();

						// Emptied so the mapping holds only the entries read below.
						fillMapping.removeAllEntries();
						lineMapping.removeAllEntries();

						NumericFloatMapping fillTransparencyMapping = new NumericFloatMapping();
						NumericFloatMapping lineTransparencyMapping = new NumericFloatMapping();

						fillTransparencyMapping.removeAllMappings();
						lineTransparencyMapping.removeAllMappings();

						// Each ramp item is named by its numeric key and carries int colours
						// "fill" and "line". For example, item "12.5" with hasFill=false and
						// hasLine=true gives key 12.5 fill transparency 100 and line transparency
						// 0.
						Group rampGroup = (Group)polygonColorsGroup.get("ramp");
						for (Element item : rampGroup.getAllElements()) {
							Group colormapItem = (Group)item;
							// A missing "fill" or "line" gives parseInt a null argument, which
							// throws NumberFormatException.
							int fill = Integer.parseInt(colormapItem.getParamValue("fill"));
							int line = Integer.parseInt(colormapItem.getParamValue("line"));
							fillMapping.addColor(Double.parseDouble(colormapItem.name), fill);
							lineMapping.addColor(Double.parseDouble(colormapItem.name), line);

							// A missing flag parses as false and so gives transparency 100; only
							// "true" gives 0.
							boolean hasFill = Boolean.parseBoolean(colormapItem.getParamValue("hasFill"));
							boolean hasLine = Boolean.parseBoolean(colormapItem.getParamValue("hasLine"));

							if (!hasFill)
								fillTransparencyMapping.addMapping(Double.parseDouble(colormapItem.name), 100f);
							else
								fillTransparencyMapping.addMapping(Double.parseDouble(colormapItem.name), 0f);

							if (!hasLine)
								lineTransparencyMapping.addMapping(Double.parseDouble(colormapItem.name), 100f);
							else
								lineTransparencyMapping.addMapping(Double.parseDouble(colormapItem.name), 0f);
						}


						// All four mappings are stored under the child's attribute name, so each
						// attribute in colors3 gets its own set.
						shapeFileTopologyLayer.displaySettingsData.fillColorGroup.colorMappings.put(attribute, fillMapping);
						shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(attribute, lineMapping);

						shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.floatMappings.put(attribute, fillTransparencyMapping);
						shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.floatMappings.put(attribute, lineTransparencyMapping);

					} else {

						DiscreteColorMapping fillMapping = new DiscreteColorMapping();
						DiscreteColorMapping lineMapping = new DiscreteColorMapping();

						fillMapping.removeAllMappings();
						lineMapping.removeAllMappings();

						DiscreteFloatMapping fillTransparencyMapping = new DiscreteFloatMapping();
						DiscreteFloatMapping lineTransparencyMapping = new DiscreteFloatMapping();

						fillTransparencyMapping.removeAllMappings();
						lineTransparencyMapping.removeAllMappings();

						// Rule names are attribute values as text. The params are the same as in
						// the ramp branch: fill and line colour plus the hasFill and hasLine
						// flags.
						Group rules = (Group)polygonColorsGroup.get("rules");
						for (Element item : rules.getAllElements()) {
							Group rule = (Group)item;
							int fill = Integer.parseInt(rule.getParamValue("fill"));
							int line = Integer.parseInt(rule.getParamValue("line"));
							fillMapping.addMapping(rule.name, fill);
							lineMapping.addMapping(rule.name, line);

							boolean hasFill = Boolean.parseBoolean(rule.getParamValue("hasFill"));
							boolean hasLine = Boolean.parseBoolean(rule.getParamValue("hasLine"));

							if (!hasFill)
								fillTransparencyMapping.addMapping(rule.name, 100f);
							else
								fillTransparencyMapping.addMapping(rule.name, 0f);

							if (!hasLine)
								lineTransparencyMapping.addMapping(rule.name, 100f);
							else
								lineTransparencyMapping.addMapping(rule.name, 0f);

						}

						shapeFileTopologyLayer.displaySettingsData.fillColorGroup.colorMappings.put(attribute, fillMapping);
						shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(attribute, lineMapping);
						shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.floatMappings.put(attribute, fillTransparencyMapping);
						shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.floatMappings.put(attribute, lineTransparencyMapping);

					}
				}
				break;

			case POINT:
			case MULTI_POINT:
			case MULTI_LINESTRING:
				// For these types only line colour is mapped. Fill and transparency keep their
				// FIXED type and get no mapping, and the parsing of ramps and rules is left to
				// ConfigUtils.
				for (Element element : colors3.getAllElements()) {

					Group lineColorsGroup = (Group)element;

					String attribute = lineColorsGroup.name;
					shapeFileTopologyLayer.displaySettingsData.lineColorGroup.mappingAttributeName = config.getParamValue("attribute");
					shapeFileTopologyLayer.displaySettingsData.lineColorGroup.type = PropertyType.MAPPING;

					Class<?> type = shapeFileTopologyLayer.shapes.getAttributeType(attribute);
					if (DoubleUtils.isDoubleCompatibleClass(type)) {

						NumericColorMapping lineMapping = new NumericColorMapping();

						lineMapping.removeAllEntries();
						Group rampGroup = (Group)lineColorsGroup.get("ramp");

						ConfigUtils.loadColorRamp(rampGroup, lineMapping);
						shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(attribute, lineMapping);

					} else {


						DiscreteColorMapping lineMapping = new DiscreteColorMapping();

						lineMapping.removeAllMappings();
						Group rules = (Group)lineColorsGroup.get("rules");

						ConfigUtils.loadColorRules(rules, lineMapping);
						shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(attribute, lineMapping);

					}
				}
				break;
			// Other geometry types get no mappings; after the clear above they end with no line or
			// fill colour mappings at all.
			default:
				break;
			}
		} else if (colors2 != null) {
			// A single rule set for the whole layer. Each child is a rule named by a value, and
			// the results are stored under colors2's own name, not an attribute name.
			DiscreteColorMapping fillMapping = new DiscreteColorMapping();
			DiscreteColorMapping lineMapping = new DiscreteColorMapping();

			fillMapping.removeAllMappings();
			lineMapping.removeAllMappings();

			DiscreteFloatMapping fillTransparencyMapping = new DiscreteFloatMapping();
			DiscreteFloatMapping lineTransparencyMapping = new DiscreteFloatMapping();

			fillTransparencyMapping.removeAllMappings();
			lineTransparencyMapping.removeAllMappings();

			for (Element item : colors2.getAllElements()) {
				Group rule = (Group)item;
				int fill = Integer.parseInt(rule.getParamValue("fill"));
				int line = Integer.parseInt(rule.getParamValue("line"));
				fillMapping.addMapping(rule.name, fill);
				lineMapping.addMapping(rule.name, line);

				boolean hasFill = Boolean.parseBoolean(rule.getParamValue("hasFill"));
				boolean hasLine = Boolean.parseBoolean(rule.getParamValue("hasLine"));

				if (!hasFill)
					fillTransparencyMapping.addMapping(rule.name, 100f);
				else
					fillTransparencyMapping.addMapping(rule.name, 0f);

				if (!hasLine)
					lineTransparencyMapping.addMapping(rule.name, 100f);
				else
					lineTransparencyMapping.addMapping(rule.name, 0f);
			}
			shapeFileTopologyLayer.displaySettingsData.fillColorGroup.colorMappings.put(colors2.name, fillMapping);
			shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(colors2.name, lineMapping);

			shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.floatMappings.put(colors2.name, fillTransparencyMapping);
			shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.floatMappings.put(colors2.name, lineTransparencyMapping);
		} else {

			DiscreteColorMapping fillMapping = new DiscreteColorMapping();
			DiscreteColorMapping lineMapping = new DiscreteColorMapping();

			fillMapping.removeAllMappings();
			lineMapping.removeAllMappings();

			DiscreteFloatMapping fillTransparencyMapping = new DiscreteFloatMapping();
			DiscreteFloatMapping lineTransparencyMapping = new DiscreteFloatMapping();

			fillTransparencyMapping.removeAllMappings();
			lineTransparencyMapping.removeAllMappings();

			// Each child here is a Param named by the value, whose text is the fill colour as an
			// int; the line colour is the same for every value.
			Group colors = (Group)config.get("colors");
			// Without any colour entry, the layer keeps only the FIXED types set above and the
			// scale and time values read earlier.
			if (colors != null) {

				for (Element item : colors.getAllElements()) {
					Param param = (Param)item;
					int fill = Integer.parseInt(param.value);
					// light gray (0xFFCCCCCC)
					int line = -3355444;
					fillMapping.addMapping(param.name, fill);
					lineMapping.addMapping(param.name, line);

					// Fixed flags, so every value gets fill transparency 0 and line transparency
					// 100.
					boolean hasFill = true;
					boolean hasLine = false;

					if (!hasFill)
						fillTransparencyMapping.addMapping(param.name, 100f);
					else
						fillTransparencyMapping.addMapping(param.name, 0f);

					if (!hasLine)
						lineTransparencyMapping.addMapping(param.name, 100f);
					else
						lineTransparencyMapping.addMapping(param.name, 0f);
				}

				// Stored under the "colors" group's own name, like the colors2 path.
				shapeFileTopologyLayer.displaySettingsData.fillColorGroup.colorMappings.put(colors.name, fillMapping);
				shapeFileTopologyLayer.displaySettingsData.lineColorGroup.colorMappings.put(colors.name, lineMapping);

				shapeFileTopologyLayer.displaySettingsData.fillTransparencyGroup.floatMappings.put(colors.name, fillTransparencyMapping);
				shapeFileTopologyLayer.displaySettingsData.lineTransparencyGroup.floatMappings.put(colors.name, lineTransparencyMapping);
			}

		}
	}

}
