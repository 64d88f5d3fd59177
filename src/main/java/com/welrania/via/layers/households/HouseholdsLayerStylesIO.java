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
		Group g = config.addGroup("style");
		saveStyle(g, layer);
	}

	public static void loadConfiguration(Group config, HouseholdsLayer layer) {
		// A config without a "style" group leaves every display setting unchanged.
		Element style = config.get("style");
		if (style instanceof Group) {
			Group g = (Group) style;
			loadStyle(g, layer);
		}
	}

	/**
	 * Each settings group is written under its own child group name; loadStyle looks up the same
	 * names, so a rename has to happen in both places.
	 */
	public static void saveStyle(Group style, HouseholdsLayer layer) {
		style.addParam("scale", layer.displaySettingsData.scale);

		final HouseholdsDisplaySettingsData d = layer.displaySettingsData;

		Group householdSymbolGroup = style.addGroup("householdSymbolGroup");
		d.householdSymbolGroup.saveStyle(householdSymbolGroup);

		Group householdColorGroup = style.addGroup("householdColorGroup");
		d.householdColorGroup.saveStyle(householdColorGroup);

		Group householdTransparencyGroup = style.addGroup("householdTransparencyGroup");
		d.householdTransparencyGroup.saveStyle(householdTransparencyGroup);

		Group householdSizeGroup = style.addGroup("householdSizeGroup");
		d.householdSizeGroup.saveStyle(householdSizeGroup);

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
	}

	public static void loadStyle(Group style, HouseholdsLayer layer) {
		final HouseholdsDisplaySettingsData d = layer.displaySettingsData;

		// The current scale is passed as the fallback, so a config without "scale" keeps the
		// layer's existing value.
		layer.displaySettingsData.scale = style.getFloatParamValue("scale", layer.displaySettingsData.scale);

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
	}

}
