/*
 * Reads and writes a network layer's display style to and from a configuration tree made of Group,
 * Param and Element nodes. storeConfiguration puts everything under a "style" subgroup through
 * saveStyle. loadConfiguration reads it back through loadStyle when that subgroup exists;
 * otherwise it reads flat legacy parameters and then one of two older layouts. Every method reads
 * and changes the layer's displaySettingsData object in place, and the style methods also touch
 * the speed unit of the "Free Speed" link attribute. loadStyle passes each field's current value
 * as the default, so a missing key leaves that setting unchanged.
 */
package com.welrania.via.layers.network;

import com.welrania.via.data.SpeedUnit;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.builtin.FreespeedAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

/**
 * Holds only static helpers and no state of its own; each method takes the layer as an argument.
 * saveStyle and loadStyle look up the "Free Speed" link attribute, so the layer's link attributes
 * must be set up before either is called.
 */
class NetworkLayerStyleIO {

	/**
	 * Store all configuration of this layer into a given group.
	 * @param config The group to store data into.
	 */
	static void storeConfiguration(Group config, NetworkLayerImpl layer) {
		// The "style" subgroup is what loadConfiguration checks to choose the modern path, so
		// saving always nests the style under this key.
		Group g = config.addGroup("style");
		saveStyle(g, layer);
	}
	
	/**
	 * Load configuration into this layer from a given group.
	 * @param config The group to load data from.
	 */
	static void loadConfiguration(Group config, NetworkLayerImpl layer) {
	    // If "style" is absent or is a plain parameter rather than a Group, loading takes the
	    // legacy branch below.
	    Element style = config.get("style");
	    if (style instanceof Group) {
	        final Group group = (Group)style;
			loadStyle(group, layer);
	    } else {
	        NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;
	        
			// In the legacy layout "size" and "offset" are required. Integer.parseInt throws
			// NumberFormatException on a missing (null) or non-numeric value, and that ends the
			// load here. These legacy keys differ from the ones saveStyle writes: "size" and
			// "nodeSize" here, "linkSizeFactor" and "nodeSizeFactor" there.
			displaySettingsData.linkSizeFactor =
				Integer.parseInt(config.getParamValue("size"));
			displaySettingsData.setOffset(Integer.parseInt(config.getParamValue("offset")));
			
			// The optional legacy parameters are read with null checks, so an absent key keeps the
			// current setting instead of failing.
			String value = config.getParamValue("showNodes");
			if (value != null) {
				displaySettingsData.showNodes = Boolean.parseBoolean(value);
			}
			value = config.getParamValue("nodeSize");
			if (value != null) {
				displaySettingsData.nodeSizeFactor = Integer.parseInt(value);
			}
			// The current fixed node size is passed as the fallback, so a missing
			// "defaultNodeSize" leaves it unchanged.
			displaySettingsData.nodeSizeGroup.floatFixed = config.getFloatParamValue("defaultNodeSize", displaySettingsData.nodeSizeGroup.floatFixed);
			value = config.getParamValue("nodeColor");
			if (value != null) {
				displaySettingsData.nodeColorGroup.colorFixed = Integer.parseInt(value);
			}
			// Legacy stuff: try loading display settings from previous settings
			layer.setOffset(displaySettingsData.getOffset());
			
			// The two older layouts exclude each other here. The plain color lists take
			// precedence, and "displaySettings" is read only when neither "colors" nor
			// "nodeColors" is a Group.
			if (config.get("colors") instanceof Group || config.get("nodeColors") instanceof Group) {
				loadConfiguration_Colors(layer, config);
			} else if (config.get("displaySettings") instanceof Group) {
				// Load display settings
				loadConfiguration_DisplaySettings(layer, config);
			}
	    }
	}
	
	/**
	 * Writes the scalar settings first, then one subgroup per property group, each filled by that
	 * group's own saveStyle. Every key written here is the key loadStyle looks up.
	 */
	static void saveStyle(Group style, NetworkLayerImpl layer) {
		NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		style.addParam("linkSizeFactor", Integer.toString(displaySettingsData.linkSizeFactor));
		style.addParam("offset", Integer.toString(displaySettingsData.getOffset()));
		style.addParam("showNodes", Boolean.toString(displaySettingsData.showNodes));
		style.addParam("nodeSizeFactor", Integer.toString(displaySettingsData.nodeSizeFactor));
		style.addParam("showNodeAbsoluteSize", Boolean.toString(displaySettingsData.showNodeAbsoluteSize));
		style.addParam("showLinkLabels", Boolean.toString(displaySettingsData.showLinkLabels));
		style.addParam("showNodeLabels", Boolean.toString(displaySettingsData.showNodeLabels));
		style.addParam("showLinkDirection", Boolean.toString(displaySettingsData.showLinkDirection));

		// Each subgroup name below is the exact key loadStyle reads. If one name changes on only
		// one side, that property is silently dropped on the next load, because loadStyle skips
		// any key that is not a Group.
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

		Group linkLabelBackgroundColorGroup = style.addGroup("linkLabelBackgroundColorGroup");
		displaySettingsData.linkLabelBackgroundColorGroup.saveStyle(linkLabelBackgroundColorGroup);
		
		Group linkLabelTransparencyGroup = style.addGroup("linkLabelTransparencyGroup");
		displaySettingsData.linkLabelTransparencyGroup.saveStyle(linkLabelTransparencyGroup);

		Group linkLabelFontGroup = style.addGroup("linkLabelFontGroup");
		displaySettingsData.linkLabelFontGroup.saveStyle(linkLabelFontGroup);

		Group nodeColorGroup = style.addGroup("nodeColorGroup");
		displaySettingsData.nodeColorGroup.saveStyle(nodeColorGroup);

		Group nodeTransparencyGroup = style.addGroup("nodeTransparencyGroup");
		displaySettingsData.nodeTransparencyGroup.saveStyle(nodeTransparencyGroup);

		Group nodeSizeGroup = style.addGroup("nodeSizeGroup");
		displaySettingsData.nodeSizeGroup.saveStyle(nodeSizeGroup);

		Group nodeLabelTextGroup = style.addGroup("nodeLabelTextGroup");
		displaySettingsData.nodeLabelTextGroup.saveStyle(nodeLabelTextGroup);

		Group nodeLabelColorGroup = style.addGroup("nodeLabelColorGroup");
		displaySettingsData.nodeLabelColorGroup.saveStyle(nodeLabelColorGroup);

		Group nodeLabelBackgroundColorGroup = style.addGroup("nodeLabelBackgroundColorGroup");
		displaySettingsData.nodeLabelBackgroundColorGroup.saveStyle(nodeLabelBackgroundColorGroup);
		
		Group nodeLabelTransparencyGroup = style.addGroup("nodeLabelTransparencyGroup");
		displaySettingsData.nodeLabelTransparencyGroup.saveStyle(nodeLabelTransparencyGroup);

		Group nodeLabelFontGroup = style.addGroup("nodeLabelFontGroup");
		displaySettingsData.nodeLabelFontGroup.saveStyle(nodeLabelFontGroup);
		
		Group linkAttributesGroup = style.addGroup("linkAttributes");
			Group freespeedGroup = linkAttributesGroup.addGroup("freespeed");
			// The cast requires that the attribute registered as "Free Speed" is a
			// FreespeedAttribute, or a ClassCastException follows. A null lookup result would
			// throw a NullPointerException at getSpeedUnit on the next line.
			FreespeedAttribute attribute = (FreespeedAttribute)layer.getLinkAttributesManager().getAttributeByName("Free Speed");
			// The enum constant's name() is stored so that loadStyle can restore it with
			// SpeedUnit.valueOf.
			freespeedGroup.addParam("speedUnit", attribute.getSpeedUnit().name());
		
		Group linkGeometryGroup = style.addGroup("linkGeometryGroup");
		// The value is stored under "useLinkGeometries" although the field is useLinkDetails;
		// loadStyle reads the same key back.
		linkGeometryGroup.addParam("useLinkGeometries", displaySettingsData.useLinkDetails);
	}

	/**
	 * Mirrors saveStyle. Each getter receives the field's current value as its default, so a style
	 * with fewer keys changes only the settings it contains. For example, a style holding only
	 * linkSizeFactor=3 sets that factor and leaves the offset and every flag as they were.
	 */
	static void loadStyle(Group style, NetworkLayerImpl layer) {
		NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		displaySettingsData.linkSizeFactor = style.getIntParamValue("linkSizeFactor", displaySettingsData.linkSizeFactor);
		// The offset is applied through setOffset rather than by assigning a field, matching how
		// the legacy branch sets it.
		displaySettingsData.setOffset(style.getIntParamValue("offset", displaySettingsData.getOffset()));
		displaySettingsData.showNodes = style.getBooleanParamValue("showNodes", displaySettingsData.showNodes);
		displaySettingsData.nodeSizeFactor = style.getIntParamValue("nodeSizeFactor", displaySettingsData.nodeSizeFactor);
		displaySettingsData.showNodeAbsoluteSize = style.getBooleanParamValue("showNodeAbsoluteSize", displaySettingsData.showNodeAbsoluteSize);
		displaySettingsData.showLinkLabels = style.getBooleanParamValue("showLinkLabels", displaySettingsData.showLinkLabels);
		displaySettingsData.showNodeLabels = style.getBooleanParamValue("showNodeLabels", displaySettingsData.showNodeLabels);
		displaySettingsData.showLinkDirection = style.getBooleanParamValue("showLinkDirection", displaySettingsData.showLinkDirection);
		
		// Each property subgroup is loaded only when it is present as a Group. A missing or
		// wrongly typed entry leaves that property group exactly as it was.
		Element linkColorGroup = style.get("linkColorGroup");
		if (linkColorGroup instanceof Group) {
			displaySettingsData.linkColorGroup.loadStyle((Group)linkColorGroup);
		}
		
		Element linkTransparencyGroup = style.get("linkTransparencyGroup");
		if (linkTransparencyGroup instanceof Group) {
			displaySettingsData.linkTransparencyGroup.loadStyle((Group)linkTransparencyGroup);
		}
		
		Element linkWidthGroup = style.get("linkWidthGroup");
		if (linkWidthGroup instanceof Group) {
			displaySettingsData.linkWidthGroup.loadStyle((Group)linkWidthGroup);
		}
		
		Element linkLabelTextGroup = style.get("linkLabelTextGroup");
		if (linkLabelTextGroup instanceof Group) {
			displaySettingsData.linkLabelTextGroup.loadStyle((Group)linkLabelTextGroup);
		}
		
		Element linkLabelColorGroup = style.get("linkLabelColorGroup");
		if (linkLabelColorGroup instanceof Group) {
			displaySettingsData.linkLabelColorGroup.loadStyle((Group)linkLabelColorGroup);
		}
		
		Element linkLabelBackgroundColorGroup = style.get("linkLabelBackgroundColorGroup");
		if (linkLabelBackgroundColorGroup instanceof Group) {
			displaySettingsData.linkLabelBackgroundColorGroup.loadStyle((Group)linkLabelBackgroundColorGroup);
		}
		
		Element linkLabelTransparencyGroup = style.get("linkLabelTransparencyGroup");
		if (linkLabelTransparencyGroup instanceof Group) {
			displaySettingsData.linkLabelTransparencyGroup.loadStyle((Group)linkLabelTransparencyGroup);
		}
		
		Element linkLabelFontGroup = style.get("linkLabelFontGroup");
		if (linkLabelFontGroup instanceof Group) {
			displaySettingsData.linkLabelFontGroup.loadStyle((Group)linkLabelFontGroup);
		}
		
		Element nodeColorGroup = style.get("nodeColorGroup");
		if (nodeColorGroup instanceof Group) {
			displaySettingsData.nodeColorGroup.loadStyle((Group)nodeColorGroup);
		}
		
		Element nodeTransparencyGroup = style.get("nodeTransparencyGroup");
		if (nodeTransparencyGroup instanceof Group) {
			displaySettingsData.nodeTransparencyGroup.loadStyle((Group)nodeTransparencyGroup);
		}
		
		Element nodeSizeGroup = style.get("nodeSizeGroup");
		if (nodeSizeGroup instanceof Group) {
			displaySettingsData.nodeSizeGroup.loadStyle((Group)nodeSizeGroup);
		}
		
		Element nodeLabelTextGroup = style.get("nodeLabelTextGroup");
		if (nodeLabelTextGroup instanceof Group) {
			displaySettingsData.nodeLabelTextGroup.loadStyle((Group)nodeLabelTextGroup);
		}
		
		Element nodeLabelColorGroup = style.get("nodeLabelColorGroup");
		if (nodeLabelColorGroup instanceof Group) {
			displaySettingsData.nodeLabelColorGroup.loadStyle((Group)nodeLabelColorGroup);
		}
		
		Element nodeLabelBackgroundColorGroup = style.get("nodeLabelBackgroundColorGroup");
		if (nodeLabelBackgroundColorGroup instanceof Group) {
			displaySettingsData.nodeLabelBackgroundColorGroup.loadStyle((Group)nodeLabelBackgroundColorGroup);
		}
		
		Element nodeLabelTransparencyGroup = style.get("nodeLabelTransparencyGroup");
		if (nodeLabelTransparencyGroup instanceof Group) {
			displaySettingsData.nodeLabelTransparencyGroup.loadStyle((Group)nodeLabelTransparencyGroup);
		}
		
		Element nodeLabelFontGroup = style.get("nodeLabelFontGroup");
		if (nodeLabelFontGroup instanceof Group) {
			displaySettingsData.nodeLabelFontGroup.loadStyle((Group)nodeLabelFontGroup);
		}
		
		// Walks the nested path linkAttributes, then freespeed, then speedUnit. If any level is
		// missing, the attribute keeps its current unit.
		Element linkAttributesGroup = style.get("linkAttributes");
		if (linkAttributesGroup instanceof Group) {
			Element freespeedGroup = ((Group)linkAttributesGroup).get("freespeed");
			if (freespeedGroup instanceof Group) {
				FreespeedAttribute attribute = (FreespeedAttribute)layer.getLinkAttributesManager().getAttributeByName("Free Speed");
				// The current unit's name is the default, so a missing "speedUnit" parameter
				// reapplies the existing unit. A name that matches no constant makes
				// SpeedUnit.valueOf throw IllegalArgumentException.
				SpeedUnit unit = SpeedUnit.valueOf(((Group)freespeedGroup).getParamValue("speedUnit", attribute.getSpeedUnit().name()));
				attribute.setSpeedUnit(unit);
			}
		}
		
		// Older styles without this group keep the current useLinkDetails value.
		Element linkGeometryGroup = style.get("linkGeometryGroup");
		if (linkGeometryGroup instanceof Group) {
			Group g = (Group)linkGeometryGroup;
			displaySettingsData.useLinkDetails = g.getBooleanParamValue("useLinkGeometries", displaySettingsData.useLinkDetails);
		}
	}

	
	/**
	 * Reads the oldest layout. In it, "colors" and "nodeColors" each hold plain parameters that
	 * map an attribute value (the parameter name) to an integer color (the parameter value).
	 */
	@Deprecated // backward compatibility
	static void loadConfiguration_Colors(NetworkLayerImpl layer, Group config) {
		NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		// First load link colors.
		if (config.get("colors") instanceof Group) {
			DiscreteColorMapping colors = new DiscreteColorMapping();
			Group rules = (Group) config.get("colors");
			// Every element must be a Param with an integer value. A nested Group causes a
			// ClassCastException, and a non-integer value causes a NumberFormatException.
			for (Element e : rules.getAllElements()) {
				Param p = (Param) e;
				colors.addMapping(p.name, Integer.parseInt(p.value));
			}
			// One mapping object is built and put under every link attribute's name. With three
			// link attributes, the map gets three keys that all refer to that single
			// DiscreteColorMapping.
			for (LinkAttribute p : layer.getLinkAttributes()) {
				displaySettingsData.linkColorGroup.colorMappings.put(p.getName(), colors);
			}
		}
		// Then node colors if available.
		if (config.get("nodeColors") instanceof Group) {
			DiscreteColorMapping colors = new DiscreteColorMapping();
			Group rules = (Group) config.get("nodeColors");
			for (Element e : rules.getAllElements()) {
				Param p = (Param) e;
				colors.addMapping(p.name, Integer.parseInt(p.value));
			}

			// Node attributes are handled the same way: one shared mapping object is stored under
			// each node attribute's name.
			for (NodeAttribute p : layer.getNodeAttributes()) {
				displaySettingsData.nodeColorGroup.colorMappings.put(p.getName(), colors);
			}
		}
	}

	/**
	 * Reads the intermediate layout under "displaySettings". The "width" and "colors" sections and
	 * their "attributes" subgroups are used without null checks, so this path needs them to exist.
	 * The sections after them are checked and skipped when absent.
	 */
	@Deprecated // backward compatibility with older version
	static void loadConfiguration_DisplaySettings(NetworkLayerImpl layer, Group config) {
		NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		// Then load display settings
		Group settings = (Group) config.get("displaySettings");
		// Link widths
		Group width = (Group) settings.get("width");
		Group widthAttributes = (Group) width.get("attributes");
		
		// Link colors
		Group colors = (Group) settings.get("colors");
		Group colorAttributes = (Group) colors.get("attributes");
		
		// Each child Group is named after an attribute and carries a "type" parameter and an
		// "entries" group. "String" builds a discrete mapping keyed by entry name. "Double" parses
		// the entry name as a number; for example, entry "10.5" with value "2" becomes
		// addMapping(10.5, 2.0f). Other types and non-Group elements are skipped.
		for (Element e : widthAttributes.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				String type = g.getParamValue("type");
				Group entries = (Group) g.get("entries");
				if ("String".equals(type)) {
					DiscreteFloatMapping mapping = new DiscreteFloatMapping();
					for (Element e2 : entries.getAllElements()) {
						mapping.addMapping(e2.name, Float.parseFloat(((Param) e2).value));
					}

					// This name is provisional. The "selected" value overwrites it right after the
					// loop.
					displaySettingsData.linkWidthGroup.mappingAttributeName = g.name;
					displaySettingsData.linkWidthGroup.floatMappings.put(g.name, mapping);
				} else if ("Double".equals(type)) {
					NumericFloatMapping mapping = new NumericFloatMapping();
					// Boolean.valueOf returns false for a missing (null) "interpolating"
					// parameter, so such a mapping does not interpolate.
					mapping.setInterpolating(Boolean.valueOf(g.getParamValue("interpolating")));
					for (Element e2 : entries.getAllElements()) {
						mapping.addMapping(Double.parseDouble(e2.name),Float.parseFloat(((Param) e2).value));
					}

					displaySettingsData.linkWidthGroup.mappingAttributeName = g.name;
					displaySettingsData.linkWidthGroup.floatMappings.put(g.name, mapping);
				}
			}
		}
		// Selection rule: a "selected" parameter switches to mapping mode on that attribute.
		// Without it the name becomes null and the fixed value is used. For example, groups "a"
		// and "b" loaded with no "selected" leave the name null and the type FIXED, even though
		// both mappings stay stored.
		String selected = width.getParamValue( "selected");
		displaySettingsData.linkWidthGroup.mappingAttributeName = selected;
		if (selected != null) {
			displaySettingsData.linkWidthGroup.type =SelectorGroup.PropertyType.MAPPING;
		} else {
			displaySettingsData.linkWidthGroup.type =SelectorGroup.PropertyType.FIXED;
		}
		
		// This key is optional; when it is absent, the current fixed link color is kept.
		String defaultColor = colors.getParamValue("default");
		if (defaultColor != null) {
			displaySettingsData.linkColorGroup.colorFixed = Integer.parseInt(defaultColor);
		}

		
		// Uses the same dispatch as the widths, except that the numeric color type is named
		// "Float" rather than "Double". Its entry names are parsed as floats for addColor.
		for (Element e : colorAttributes.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				String type = g.getParamValue("type");
				Group entries = (Group) g.get("entries");
				if ("String".equals(type)) {
					DiscreteColorMapping rules = new DiscreteColorMapping();
					for (Element e2 : entries.getAllElements()) {
						rules.addMapping(e2.name, Integer.parseInt(((Param) e2).value));
					}
					displaySettingsData.linkColorGroup.mappingAttributeName = g.name;
					displaySettingsData.linkColorGroup.colorMappings.put(g.name, rules);
				} else if ("Float".equals(type)) {
					NumericColorMapping ramp = new NumericColorMapping();
					ramp.setInterpolating(Boolean.valueOf(g
							.getParamValue("interpolating")));
					for (Element e2 : entries.getAllElements()) {
						ramp.addColor(Float.parseFloat(e2.name), Integer.parseInt(((Param) e2).value));
					}

					displaySettingsData.linkColorGroup.mappingAttributeName = g.name;
					displaySettingsData.linkColorGroup.colorMappings.put(g.name, ramp);
				}
			}
		}
		
		// Applies the same selection rule as the widths, and it overrides whichever attribute name
		// the loop set last.
		selected = colors.getParamValue("selected");
		displaySettingsData.linkColorGroup.mappingAttributeName = selected;
		if (selected != null) {
			displaySettingsData.linkColorGroup.type = SelectorGroup.PropertyType.MAPPING;
		} else {
			displaySettingsData.linkColorGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		
		// Transparency
		Group transparency = (Group) settings.get("linkTransparency");
		if (transparency != null) {
			Group fixed = (Group) transparency.get("fixed");
			if (fixed != null) {
				// The value is read as a double and narrowed to float. The current fixed
				// transparency is the default when "value" is missing.
				displaySettingsData.linkTransparencyGroup.floatFixed = (float) fixed.getDoubleParamValue("value",displaySettingsData.linkTransparencyGroup.floatFixed);
			}
			
			// Transparency mappings use the type strings "discrete" and "numeric". They hand the
			// "values" subgroup to ConfigUtils, unlike the width and color blocks above, which
			// parse "entries" inline.
			Group attrMapping = (Group) transparency.get("attributeMapping");
			if (attrMapping != null) {
				String attrName = attrMapping.getParamValue("attributeName");
				displaySettingsData.linkLabelTransparencyGroup.mappingAttributeName = attrName;
				Group attributes = (Group) attrMapping.get("attributes");
				if (attributes != null) {
					for (Element e : attributes.getAllElements()) {
						Group g = (Group) e;
						String type = g.getParamValue("type");
						// o starts as null. A type that matches neither string leaves it null, and
						// that null is still put into the map under the group's name.
						FloatMapping o = null;
						if ("discrete".equals(type)) {
							DiscreteFloatMapping dm = new DiscreteFloatMapping();
							ConfigUtils.loadDiscreteFloatMapping((Group) g.get("values"), dm);
							o = dm;
						}
						if ("numeric".equals(type)) {
							NumericFloatMapping nm = new NumericFloatMapping();
							ConfigUtils.loadDoubleToFloatMapping((Group) g.get("values"), nm);
							o = nm;
						}
						displaySettingsData.linkTransparencyGroup.mappingAttributeName = g.name;
						displaySettingsData.linkTransparencyGroup.floatMappings.put(g.name, o);
					}
				}
			}
			
			// The "selected" parameter alone decides between mapping and fixed transparency for
			// links.
			selected = transparency.getParamValue("selected");
			displaySettingsData.linkTransparencyGroup.mappingAttributeName = selected;
			if (selected != null) {
				displaySettingsData.linkTransparencyGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.linkTransparencyGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}
		
		// Link options
		Group options = (Group) settings.get("linkOptions");
		if (options != null) {
			// The legacy key for the direction flag is "showDirection", not "showLinkDirection".
			displaySettingsData.showLinkDirection = options.getBooleanParamValue("showDirection", displaySettingsData.showLinkDirection);
		}
		
		// Link labels
		Group linkLabels = (Group) settings.get("linkLabels");
		if (linkLabels != null) {
			displaySettingsData.showLinkLabels = linkLabels.getBooleanParamValue("enabled", displaySettingsData.showLinkLabels); 
			// The default label color read here can be overridden by linkLabelColors.fixed.value
			// below, because that section runs later.
			displaySettingsData.linkLabelColorGroup.colorFixed = linkLabels.getIntParamValue("defaultColor", displaySettingsData.linkLabelColorGroup.colorFixed);
			displaySettingsData.linkLabelFontGroup.fontName = linkLabels.getParamValue("defaultFont", displaySettingsData.linkLabelFontGroup.fontName);
			displaySettingsData.linkLabelFontGroup.fontSize = linkLabels.getFloatParamValue("defaultFontSize", displaySettingsData.linkLabelFontGroup.fontSize);
			String attribute = linkLabels.getParamValue("valueAttribute");
			if (attribute != null) {
				// The attribute is appended after any existing label parts, with an empty string
				// on each side of the attribute name.
				displaySettingsData.linkLabelTextGroup.parts.add(new LabelPart("",attribute,""));
			}
		}

		// Colors of link labels
		Group labelColors = (Group) settings.get("linkLabelColors");
		if (labelColors != null) {
			Group fixed = (Group) labelColors.get("fixed");
			if (fixed != null) {
				// When present, this replaces the "defaultColor" read from the linkLabels section
				// above.
				displaySettingsData.linkLabelColorGroup.colorFixed = fixed.getIntParamValue("value", displaySettingsData.linkLabelColorGroup.colorFixed); 
			}

			Group attrMapping = (Group) labelColors.get("attributeMapping");
			if (attrMapping != null) {
				String attrName = attrMapping.getParamValue("attributeName");
				displaySettingsData.linkLabelColorGroup.mappingAttributeName = attrName;
				Group attributes = (Group) attrMapping.get("attributes");
				if (attributes != null) {
					for (Element e : attributes.getAllElements()) {
						Group g = (Group) e;
						String type = g.getParamValue("type");
						// As with transparency, an unrecognized type leaves o null, and the null
						// is stored under the group's name.
						ColorMapping o = null;
						if ("discrete".equals(type)) {
							DiscreteColorMapping dm = new DiscreteColorMapping();
							ConfigUtils.loadColorRules((Group) g.get("values"), dm);
							o = dm;
						}
						if ("numeric".equals(type)) {
							NumericColorMapping nm = new NumericColorMapping();
							ConfigUtils.loadColorRamp((Group) g.get("values"), nm);
							o = nm;
						}
						displaySettingsData.linkLabelColorGroup.mappingAttributeName = g.name;
						displaySettingsData.linkLabelColorGroup.colorMappings.put(g.name, o);
					}
				}
			}
			
			// The final mode for link label colors follows "selected" alone, regardless of the
			// mappings loaded above.
			selected = labelColors.getParamValue("selected");
			displaySettingsData.linkLabelColorGroup.mappingAttributeName = selected;
			if (selected != null) {
				displaySettingsData.linkLabelColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.linkLabelColorGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}
		
		// Load node display settings
		// Node size
		Group size = (Group) settings.get("nodeSize");
		// The node sections are optional. The ternary avoids dereferencing a missing "nodeSize"
		// group.
		Group sizeAttributes = (size == null) ? null : (Group) size.get("attributes");
		
		// Node colors
		Group nodeColors = (Group) settings.get("nodeColors");
		Group nodeColorAttributes = (nodeColors == null) ? null : (Group) nodeColors.get("attributes");
		
		// Node sizes are read only when both the group and its "attributes" subgroup exist;
		// otherwise the size mode and mapping name stay unchanged.
		if ((size != null) && (sizeAttributes != null)) {
			for (Element e : sizeAttributes.getAllElements()) {
				if (e instanceof Group) {
					Group g = (Group) e;
					String type = g.getParamValue("type");
					Group entries = (Group) g.get("entries");
					if ("String".equals(type)) {
						DiscreteFloatMapping mapping = new DiscreteFloatMapping();
						for (Element e2 : entries.getAllElements()) {
							mapping.addMapping(e2.name, Float.parseFloat(((Param) e2).value));
						}
						displaySettingsData.nodeSizeGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeSizeGroup.floatMappings.put(g.name,mapping);
					} else if ("Double".equals(type)) {
						NumericFloatMapping mapping = new NumericFloatMapping();
						// A missing "interpolating" parameter again yields false.
						mapping.setInterpolating(Boolean.valueOf(g.getParamValue("interpolating")));
						for (Element e2 : entries.getAllElements()) {
							mapping.addMapping(
									Double.parseDouble(e2.name),
									Float.parseFloat(((Param) e2).value));
						}
						displaySettingsData.nodeSizeGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeSizeGroup.floatMappings.put(g.name,mapping);
					}
				}
			}
			// Uses the same selection rule as the link widths, applied to node sizes.
			String nodeSelected = size.getParamValue("selected");
			displaySettingsData.nodeSizeGroup.mappingAttributeName = nodeSelected;
			if (nodeSelected != null) {
				displaySettingsData.nodeSizeGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.nodeSizeGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}

		
		// The default node color is read only inside this check. A "nodeColors" group that lacks
		// "attributes" therefore leaves the fixed node color unchanged.
		if ((nodeColors != null) && (nodeColorAttributes != null)) {
			String nodeDefaultColor = nodeColors.getParamValue("default");
			if (nodeDefaultColor != null) {
				displaySettingsData.nodeColorGroup.colorFixed = Integer.parseInt(nodeDefaultColor);
			}

			for (Element e : nodeColorAttributes.getAllElements()) {
				if (e instanceof Group) {
					Group g = (Group) e;
					String type = g.getParamValue("type");
					Group entries = (Group) g.get("entries");
					if ("String".equals(type)) {
						DiscreteColorMapping rules = new DiscreteColorMapping();
						for (Element e2 : entries.getAllElements()) {
							rules.addMapping(e2.name, Integer.parseInt(((Param) e2).value));
						}
						displaySettingsData.nodeColorGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeColorGroup.colorMappings.put(g.name, rules);
					} else if ("Float".equals(type)) {
						NumericColorMapping ramp = new NumericColorMapping();
						ramp.setInterpolating(Boolean.valueOf(g.getParamValue("interpolating")));
						for (Element e2 : entries.getAllElements()) {
							ramp.addColor(
									Float.parseFloat(e2.name),
									Integer.parseInt(((Param) e2).value));
						}

						displaySettingsData.nodeColorGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeColorGroup.colorMappings.put(g.name, ramp);
					}
				}
			}

			// The "selected" parameter decides the final mode and attribute name for node colors.
			String nodeSelected = nodeColors.getParamValue("selected");
			displaySettingsData.nodeColorGroup.mappingAttributeName = nodeSelected;
			if (nodeSelected != null) {
				displaySettingsData.nodeColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.nodeColorGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}
		
		// Transparency
		Group nodeTransparency = (Group) settings.get("nodeTransparency");
		if (nodeTransparency != null) {
			Group fixed = (Group) nodeTransparency.get("fixed");
			if (fixed != null) {
				// The value is narrowed from double to float, with the current fixed node
				// transparency as the default.
				displaySettingsData.nodeTransparencyGroup.floatFixed = (float) fixed.getDoubleParamValue("value",displaySettingsData.nodeTransparencyGroup.floatFixed);
			}
			Group attrMapping = (Group) nodeTransparency.get("attributeMapping");
			if (attrMapping != null) {
				String attrName = attrMapping.getParamValue("attributeName");
				displaySettingsData.nodeLabelTransparencyGroup.mappingAttributeName = attrName;
				Group attributes = (Group) attrMapping.get("attributes");
				if (attributes != null) {
					for (Element e : attributes.getAllElements()) {
						Group g = (Group) e;
						String type = g.getParamValue("type");
						// A type that is neither "discrete" nor "numeric" stores a null mapping
						// under that name.
						FloatMapping o = null;
						if ("discrete".equals(type)) {
							DiscreteFloatMapping dm = new DiscreteFloatMapping();
							ConfigUtils.loadDiscreteFloatMapping((Group) g.get("values"), dm);
							o = dm;
						}
						if ("numeric".equals(type)) {
							NumericFloatMapping nm = new NumericFloatMapping();
							ConfigUtils.loadDoubleToFloatMapping((Group) g.get("values"), nm);
							o = nm;
						}
						displaySettingsData.nodeTransparencyGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeTransparencyGroup.floatMappings.put(g.name, o);
					}
				}
			}
			// This replaces any attribute name set in the loop and chooses between mapping and
			// fixed node transparency.
			String nodeSelected = nodeTransparency.getParamValue("selected");
			displaySettingsData.nodeTransparencyGroup.mappingAttributeName = nodeSelected;
			if (nodeSelected != null) {
				displaySettingsData.nodeTransparencyGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.nodeTransparencyGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}
		
		// Node options
		Group nodeOptions = (Group) settings.get("nodeOptions");
		if (nodeOptions != null) {
			// The flag is kept unchanged when the "nodeOptions" section or its key is missing.
			displaySettingsData.showNodeAbsoluteSize = nodeOptions.getBooleanParamValue("showNodeAbsoluteSize", displaySettingsData.showNodeAbsoluteSize);
		}
		
		// Node labels
		Group nodeLabels= (Group) settings.get("nodeLabels");
		if (nodeLabels != null) {
			displaySettingsData.showNodeLabels = nodeLabels.getBooleanParamValue("enabled", displaySettingsData.showNodeLabels); 
			displaySettingsData.nodeLabelColorGroup.colorFixed = nodeLabels.getIntParamValue("defaultColor", displaySettingsData.nodeLabelColorGroup.colorFixed);
			displaySettingsData.nodeLabelFontGroup.fontName = nodeLabels.getParamValue("defaultFont", displaySettingsData.nodeLabelFontGroup.fontName);
			// The font size is read as a float, with the current size as the fallback.
			displaySettingsData.nodeLabelFontGroup.fontSize = nodeLabels.getFloatParamValue("defaultFontSize", displaySettingsData.nodeLabelFontGroup.fontSize);
			String attribute = nodeLabels.getParamValue("valueAttribute");
			if (attribute != null) {
				// The value attribute is appended to the node label's parts, with an empty string
				// on each side of the name.
				displaySettingsData.nodeLabelTextGroup.parts.add(new LabelPart("",attribute,""));
			}
		}
		
		Group nodeLabelColors = (Group) settings.get("nodeLabelColors");
		if (nodeLabelColors != null) {
			Group fixed = (Group) nodeLabelColors.get("fixed");
			if (fixed != null) {
				// This fixed value replaces the "defaultColor" read from the "nodeLabels" section
				// when both are present.
				displaySettingsData.nodeLabelColorGroup.colorFixed = fixed.getIntParamValue("value", displaySettingsData.nodeLabelColorGroup.colorFixed); 
			}

			Group attrMapping = (Group) nodeLabelColors.get("attributeMapping");
			if (attrMapping != null) {
				String attrName = attrMapping.getParamValue("attributeName");
				// Here the attribute name goes into the node label text parts, not into
				// nodeLabelColorGroup's mapping name.
				displaySettingsData.nodeLabelTextGroup.parts.add(new LabelPart("",attrName,""));
				Group attributes = (Group) attrMapping.get("attributes");
				if (attributes != null) {
					for (Element e : attributes.getAllElements()) {
						Group g = (Group) e;
						String type = g.getParamValue("type");
						ColorMapping o = null;
						if ("discrete".equals(type)) {
							DiscreteColorMapping dm = new DiscreteColorMapping();
							ConfigUtils.loadColorRules((Group) g.get("values"), dm);
							o = dm;
						}
						if ("numeric".equals(type)) {
							NumericColorMapping nm = new NumericColorMapping();
							ConfigUtils.loadColorRamp((Group) g.get("values"), nm);
							o = nm;
						}
						displaySettingsData.nodeLabelColorGroup.mappingAttributeName = g.name;
						displaySettingsData.nodeLabelColorGroup.colorMappings.put(g.name, o);
					}
				}
			}
			
			// The final node label color mode follows "selected": mapping mode if it is present,
			// fixed color otherwise.
			String nodeSelected = nodeLabelColors.getParamValue("selected");
			displaySettingsData.nodeLabelColorGroup.mappingAttributeName = nodeSelected;
			if (nodeSelected != null) {
				displaySettingsData.nodeLabelColorGroup.type = SelectorGroup.PropertyType.MAPPING;
			} else {
				displaySettingsData.nodeLabelColorGroup.type = SelectorGroup.PropertyType.FIXED;
			}
		}
	}
}
