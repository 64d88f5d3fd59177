/*
 * Saves a households layer's display settings into a tree of configuration groups and restores
 * them into the same layer. storeConfiguration puts the style under a "style" child and the two
 * location attribute names beside it, and loadConfiguration reverses that. saveStyle writes the
 * scale, the label zoom settings and twelve named child groups, handing each child group to the
 * matching settings object. loadStyle mirrors saveStyle. Every read passes the current value as
 * its fallback, so a partial config is merged into the layer's existing displaySettingsData
 * instead of replacing it.
 */
package com.welrania.via.layers.households;

import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

/**
 * Load and save household display settings.
 */
public class HouseholdsLayerStylesIO {
	/**
	 * Wraps the style under a child group named "style", which loadConfiguration expects.
	 */
	public static void storeConfiguration(Group config, HouseholdsLayer layer) {
		// addGroup gives saveStyle a fresh child group to write into, which keeps style keys apart
		// from the location params written next to it.
		Group g = config.addGroup("style");
		saveStyle(g, layer);
		// The location belongs to the layer's data, not to a style. A null name would be read back
		// as an empty name, so only a chosen location is written.
		if (layer.displaySettingsData.xAttributeName != null) {
			config.addParam("xAttributeName", layer.displaySettingsData.xAttributeName);
		}
		if (layer.displaySettingsData.yAttributeName != null) {
			config.addParam("yAttributeName", layer.displaySettingsData.yAttributeName);
		}
	}

	/**
	 * Reverses storeConfiguration. The style part and the location names are read independently,
	 * so a config that has only one of them still restores that part.
	 */
	public static void loadConfiguration(Group config, HouseholdsLayer layer) {
		// A config without a "style" group leaves every style setting unchanged.
		Element style = config.get("style");
		if (style instanceof Group) {
			Group g = (Group) style;
			loadStyle(g, layer);
		}
		// The current name is the fallback, so a name left out by storeConfiguration because it
		// was null is not cleared on load. The layer keeps whatever name it already has.
		layer.displaySettingsData.xAttributeName = config.getParamValue("xAttributeName", layer.displaySettingsData.xAttributeName);
		layer.displaySettingsData.yAttributeName = config.getParamValue("yAttributeName", layer.displaySettingsData.yAttributeName);
	}

	/**
	 * Each settings group is written under its own child group name; loadStyle looks up the same
	 * names, so a rename has to happen in both places.
	 */
	public static void saveStyle(Group style, HouseholdsLayer layer) {
		// displaySettingsData is the same object bound to d below, so scale and the other fields
		// all end up in one settings instance.
		style.addParam("scale", layer.displaySettingsData.scale);

		// d is an alias, not a copy, so the sub-group saveStyle calls read the layer's live
		// settings.
		final HouseholdsDisplaySettingsData d = layer.displaySettingsData;

		// The label flags and the limit are plain params at the same level as "scale", not inside
		// a child group, so loadStyle reads them from the style group itself.
		style.addParam("showHouseholdLabels", d.showHouseholdLabels);
		style.addParam("labelScaleWithZoom", d.labelScaleWithZoom);
		style.addParam("labelScaleWithZoomUseLowerLimit", d.labelScaleWithZoomUseLowerLimit);
		style.addParam("labelScaleWithZoomLowerLimit", d.labelScaleWithZoomLowerLimit);

		// Each settings object writes into its own child group, so its keys cannot clash with
		// "scale" or the label params at this level.
		Group householdSymbolGroup = style.addGroup("householdSymbolGroup");
		d.householdSymbolGroup.saveStyle(householdSymbolGroup);

		Group householdColorGroup = style.addGroup("householdColorGroup");
		d.householdColorGroup.saveStyle(householdColorGroup);

		Group householdTransparencyGroup = style.addGroup("householdTransparencyGroup");
		d.householdTransparencyGroup.saveStyle(householdTransparencyGroup);

		Group householdSizeGroup = style.addGroup("householdSizeGroup");
		d.householdSizeGroup.saveStyle(householdSizeGroup);

		Group householdRotationGroup = style.addGroup("householdRotationGroup");
		d.householdRotationGroup.saveStyle(householdRotationGroup);

		Group householdLabelTextGroup = style.addGroup("householdLabelTextGroup");
		d.householdLabelTextGroup.saveStyle(householdLabelTextGroup);

		Group householdLabelColorGroup = style.addGroup("householdLabelColorGroup");
		d.householdLabelColorGroup.saveStyle(householdLabelColorGroup);

		Group householdLabelBackgroundColorGroup = style.addGroup("householdLabelBackgroundColorGroup");
		d.householdLabelBackgroundColorGroup.saveStyle(householdLabelBackgroundColorGroup);

		Group householdLabelTransparencyGroup = style.addGroup("householdLabelTransparencyGroup");
		d.householdLabelTransparencyGroup.saveStyle(householdLabelTransparencyGroup);

		Group householdLabelFontGroup = style.addGroup("householdLabelFontGroup");
		d.householdLabelFontGroup.saveStyle(householdLabelFontGroup);

		Group householdLabelSizeGroup = style.addGroup("householdLabelSizeGroup");
		d.householdLabelSizeGroup.saveStyle(householdLabelSizeGroup);

		Group householdLabelPositionGroup = style.addGroup("householdLabelPositionGroup");
		d.householdLabelPositionGroup.saveStyle(householdLabelPositionGroup);
	}

	public static void loadStyle(Group style, HouseholdsLayer layer) {
		// Loading writes into the layer's live settings object in place.
		final HouseholdsDisplaySettingsData d = layer.displaySettingsData;

		// The current scale is passed as the fallback, so a config without "scale" keeps the
		// layer's existing value.
		layer.displaySettingsData.scale = style.getFloatParamValue("scale", layer.displaySettingsData.scale);
		// For example, a style group holding only showHouseholdLabels=false turns labels off and
		// keeps both zoom flags and the lower limit as they were.
		d.showHouseholdLabels = style.getBooleanParamValue("showHouseholdLabels", d.showHouseholdLabels);
		d.labelScaleWithZoom = style.getBooleanParamValue("labelScaleWithZoom", d.labelScaleWithZoom);
		d.labelScaleWithZoomUseLowerLimit = style.getBooleanParamValue("labelScaleWithZoomUseLowerLimit", d.labelScaleWithZoomUseLowerLimit);
		// The lower limit is read even when labelScaleWithZoomUseLowerLimit is false, so a stored
		// limit is kept while the flag is off and applies again once the flag is turned back on.
		d.labelScaleWithZoomLowerLimit = style.getFloatParamValue("labelScaleWithZoomLowerLimit", d.labelScaleWithZoomLowerLimit);

		// Every group is loaded only when present and of type Group; an absent or differently
		// typed entry keeps the current settings of that group.
		final Element householdSymbolGroup = style.get("householdSymbolGroup");
		if (householdSymbolGroup instanceof Group) {
			d.householdSymbolGroup.loadStyle((Group) householdSymbolGroup);
		}

		final Element householdColorGroup = style.get("householdColorGroup");
		if (householdColorGroup instanceof Group) {
			d.householdColorGroup.loadStyle((Group) householdColorGroup);
		}

		final Element householdTransparencyGroup = style.get("householdTransparencyGroup");
		if (householdTransparencyGroup instanceof Group) {
			d.householdTransparencyGroup.loadStyle((Group) householdTransparencyGroup);
		}

		final Element householdSizeGroup = style.get("householdSizeGroup");
		if (householdSizeGroup instanceof Group) {
			d.householdSizeGroup.loadStyle((Group) householdSizeGroup);
		}

		final Element householdRotationGroup = style.get("householdRotationGroup");
		if (householdRotationGroup instanceof Group) {
			d.householdRotationGroup.loadStyle((Group) householdRotationGroup);
		}

		final Element householdLabelTextGroup = style.get("householdLabelTextGroup");
		if (householdLabelTextGroup instanceof Group) {
			d.householdLabelTextGroup.loadStyle((Group) householdLabelTextGroup);
		}

		final Element householdLabelColorGroup = style.get("householdLabelColorGroup");
		if (householdLabelColorGroup instanceof Group) {
			d.householdLabelColorGroup.loadStyle((Group) householdLabelColorGroup);
		}

		final Element householdLabelBackgroundColorGroup = style.get("householdLabelBackgroundColorGroup");
		if (householdLabelBackgroundColorGroup instanceof Group) {
			d.householdLabelBackgroundColorGroup.loadStyle((Group) householdLabelBackgroundColorGroup);
		}

		final Element householdLabelTransparencyGroup = style.get("householdLabelTransparencyGroup");
		if (householdLabelTransparencyGroup instanceof Group) {
			d.householdLabelTransparencyGroup.loadStyle((Group) householdLabelTransparencyGroup);
		}

		final Element householdLabelFontGroup = style.get("householdLabelFontGroup");
		if (householdLabelFontGroup instanceof Group) {
			d.householdLabelFontGroup.loadStyle((Group) householdLabelFontGroup);
		}

		final Element householdLabelSizeGroup = style.get("householdLabelSizeGroup");
		if (householdLabelSizeGroup instanceof Group) {
			d.householdLabelSizeGroup.loadStyle((Group) householdLabelSizeGroup);
		}

		final Element householdLabelPositionGroup = style.get("householdLabelPositionGroup");
		// instanceof is false for null, so a missing "householdLabelPositionGroup" never reaches
		// the cast. The same holds for each group check above.
		if (householdLabelPositionGroup instanceof Group) {
			d.householdLabelPositionGroup.loadStyle((Group) householdLabelPositionGroup);
		}
	}

}
