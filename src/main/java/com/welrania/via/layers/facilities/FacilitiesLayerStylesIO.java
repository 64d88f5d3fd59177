/*
 * Writes the facilities layer's display settings into a tree of Group and param entries, and reads
 * them back. storeConfiguration and loadConfiguration wrap the work in a child group named
 * "style". saveStyle and loadStyle handle its contents: scalar params, two indexed lists of
 * activity types with their show flags, and nine nested groups. Each nested group is handed to the
 * matching settings group's own saveStyle or loadStyle. A value survives a round trip only when
 * both sides use the same key name.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

public class FacilitiesLayerStylesIO {

	public static void storeConfiguration(final Group config, final FacilitiesLayerImpl layer) {
		final Group g = config.addGroup("style");

		saveStyle(g, layer);
	}

	/**
	 * Does nothing when "style" is absent or is not a Group, so the layer keeps its current
	 * settings.
	 */
	public static void loadConfiguration(final Group config, final FacilitiesLayerImpl layer) {
		final Element style = config.get("style");

		if (style instanceof Group) {
			loadStyle((Group)style, layer);
		}
	}

	public static void saveStyle(final Group style, final FacilitiesLayerImpl layer) {

		style.addParam("scale", Float.toString(layer.displaySettingsData.scale));
		style.addParam("showOpenOnly", Boolean.toString(layer.displaySettingsData.showWhenOpen));
		style.addParam("filterType", layer.displaySettingsData.filterType.toString());

		// The counts are written before the indexed entries so that loadStyle can size its arrays
		// first. For types {"home","work"} this writes numActTypes=2, then actTypeName_0=home with
		// actTypeValue_0, then actTypeName_1=work with actTypeValue_1.
		style.addParam("numActTypes", Integer.toString(layer.displaySettingsData.allActTypes
			.length));
		style.addParam("numCombinedActTypes", Integer
			.toString(layer.displaySettingsData.allCombinedActTypes.length));

		for (int i = 0; i < layer.displaySettingsData.allActTypes.length; ++i) {
			String actType = layer.displaySettingsData.allActTypes[i];
			style.addParam("actTypeName_" + i, actType);
			// The same variable is reused to hold the show flag as text, after the name has
			// already been stored.
			actType = Boolean.toString(layer.displaySettingsData.showActTypes.getValue(actType));
			style.addParam("actTypeValue_" + i, actType);
		}

		for (int i = 0; i < layer.displaySettingsData.allCombinedActTypes.length; ++i) {
			String actType = layer.displaySettingsData.allCombinedActTypes[i];
			style.addParam("combinedActTypeName_" + i, actType);
			actType = Boolean.toString(layer.displaySettingsData.showCombinedActTypes
				.getValue(actType));
			style.addParam("combinedActTypeValue_" + i, actType);
		}

		final FacilitiesDisplaySettingsData sData = layer.displaySettingsData;
		Group g;

		// Each nested group name must match the name loadStyle looks up, or that group's style is
		// skipped on load.
		g = style.addGroup("facilityOptionGroup");
		sData.facilityOptionGroup.saveStyle(g);

		g = style.addGroup("facilityColorGroup");
		sData.facilityColorGroup.saveStyle(g);

		g = style.addGroup("facilityTransparencyGroup");
		sData.facilityTransparencyGroup.saveStyle(g);

		g = style.addGroup("facilitySizeGroup");
		sData.facilitySizeGroup.saveStyle(g);

		g = style.addGroup("facilityLabelTextGroup");
		sData.facilityLabelTextGroup.saveStyle(g);

		g = style.addGroup("facilityLabelColorGroup");
		sData.facilityLabelColorGroup.saveStyle(g);

		g = style.addGroup("facilityLabelBackgroundColorGroup");
		sData.facilityLabelBackgroundColorGroup.saveStyle(g);

		g = style.addGroup("facilityLabelTransparencyGroup");
		sData.facilityLabelTransparencyGroup.saveStyle(g);

		g = style.addGroup("facilityLabelFontGroup");
		sData.facilityLabelFontGroup.saveStyle(g);
	}

	public static void loadStyle(final Group style, final FacilitiesLayerImpl layer) {

		String value = null;

		// These two keys are optional and are applied only when present. They run before the
		// nested group sections, which load afterwards into the same size and color groups.
		value = style.getParamValue("size");
		if (value != null) layer.displaySettingsData.facilitySizeGroup.floatFixed = Integer
			.parseInt(value);

		value = style.getParamValue("defaultColor");
		if (value != null) layer.displaySettingsData.facilityColorGroup.colorFixed = Integer
			.parseInt(value);

		// These keys are required. If getParamValue returns null here, Float.parseFloat throws
		// NullPointerException and the Integer.parseInt calls below throw NumberFormatException.
		// Boolean.parseBoolean simply yields false.
		layer.displaySettingsData.scale = Float.parseFloat(style.getParamValue("scale"));
		layer.displaySettingsData.showWhenOpen = Boolean.parseBoolean(style
			.getParamValue("showOpenOnly"));
		// TODO facility filter type

		layer.displaySettingsData.allActTypes = new String[Integer.parseInt(style
			.getParamValue("numActTypes"))];
		layer.displaySettingsData.allCombinedActTypes = new String[Integer.parseInt(style
			.getParamValue("numCombinedActTypes"))];

		// Clears the old mappings so that types absent from the loaded list don't keep their
		// previous flags. The arrays are likewise replaced with new ones of the loaded sizes.
		layer.displaySettingsData.showActTypes.removeAllMappings();
		layer.displaySettingsData.showCombinedActTypes.removeAllMappings();

		// Fills the array and the mapping in index order. A missing actTypeValue_i parses to
		// false.
		for (int i = 0; i < layer.displaySettingsData.allActTypes.length; ++i) {
			final String actType = style.getParamValue("actTypeName_" + i);
			layer.displaySettingsData.allActTypes[i] = actType;
			layer.displaySettingsData.showActTypes.addMapping(actType, Boolean
				.parseBoolean(style.getParamValue("actTypeValue_" + i)));
		}

		for (int i = 0; i < layer.displaySettingsData.allCombinedActTypes.length; ++i) {
			final String actType = style.getParamValue("combinedActTypeName_" + i);
			layer.displaySettingsData.allCombinedActTypes[i] = actType;
			layer.displaySettingsData.showCombinedActTypes.addMapping(actType, Boolean
				.parseBoolean(style.getParamValue("combinedActTypeValue_" + i)));
		}

		final FacilitiesDisplaySettingsData sData = layer.displaySettingsData;
		Element e;

		// A section that is missing or is not a Group is skipped, and that settings group keeps
		// its current style.
		e = style.get("facilityOptionGroup");
		if (e instanceof Group) sData.facilityOptionGroup.loadStyle((Group)e);

		e = style.get("facilityColorGroup");
		if (e instanceof Group) sData.facilityColorGroup.loadStyle((Group)e);

		e = style.get("facilityTransparencyGroup");
		if (e instanceof Group) sData.facilityTransparencyGroup.loadStyle((Group)e);

		e = style.get("facilitySizeGroup");
		if (e instanceof Group) sData.facilitySizeGroup.loadStyle((Group)e);

		e = style.get("facilityLabelTextGroup");
		if (e instanceof Group) sData.facilityLabelTextGroup.loadStyle((Group)e);

		e = style.get("facilityLabelColorGroup");
		if (e instanceof Group) sData.facilityLabelColorGroup.loadStyle((Group)e);

		e = style.get("facilityLabelBackgroundColorGroup");
		if (e instanceof Group) sData.facilityLabelBackgroundColorGroup.loadStyle((Group)e);

		e = style.get("facilityLabelTransparencyGroup");
		if (e instanceof Group) sData.facilityLabelTransparencyGroup.loadStyle((Group)e);

		e = style.get("facilityLabelFontGroup");
		if (e instanceof Group) sData.facilityLabelFontGroup.loadStyle((Group)e);
	}

}
