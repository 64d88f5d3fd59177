package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides means of saving/loading settings of value providers using colors. It
 * can have values provided by multiple attributes, so it supports multiple
 * {@link ColorMapping}s as well.
 *
 */
public class ColorGroup extends SelectorGroup {

	/**
	 * Mappings where keys are attribute names. Mappings with attribute names
	 * which are not loaded by provider are ignored.
	 */
	public final Map<String, ColorMapping> colorMappings = new HashMap<>();

	/**
	 * Opaque white, built from four 255 components.
	 */
	public int colorFixed = ColorUtils.color2int(255, 255, 255, 255);

	/**
	 * @param valueProvider
	 */
	public ColorGroup(AttributeProviderByName valueProvider) {
		super(valueProvider);
	}

	/**
	 * Mappings are created lazily: the first request for a known attribute stores its default
	 * mapping, so later edits to the returned object persist and get saved. Unknown names give
	 * null, and an attribute that is neither discrete nor numeric throws.
	 */
	public ColorMappingProvider getColorMappingProvider() {
		return new ColorMappingProvider() {
			@Override
			public ColorMapping getColorsForAttribute(String name) {
				Attribute p = attributeProvider.getAttributeByName(name);
				if (p != null) {
					ColorMapping c = colorMappings.get(name);
					if (c == null) {
						if (p instanceof DiscreteAttribute) {
							c = ((DiscreteAttribute) p).getDefaultColorRules();
						} else if (p instanceof NumericAttribute) {
							c = ((NumericAttribute) p).getDefaultColorRamp();
						} else {
							throw new RuntimeException("Unknown ValueProvider type: " + p.getClass().toString());
						}
						colorMappings.put(name, c);
					}
					return c;
				}
				return null;
			}
		};
	}

	@Override
	public void loadStyle(Group style) {
		super.loadStyle(style);
		// Super must load first, since it reads the type and attribute names this group builds on;
		// a missing value keeps the current fixed color.
		colorFixed = style.getIntParamValue("colorFixed", colorFixed);

		Element colorMappingsGroup = style.get("colorMappings");
		if (colorMappingsGroup instanceof Group) {
			// Loads into the existing map, so entries not present in the file are kept rather than
			// cleared.
			ConfigUtils.loadColorMappings((Group) colorMappingsGroup, colorMappings);
		}
	}

	@Override
	public void saveStyle(Group style) {
		super.saveStyle(style);
		style.addParam("colorFixed", Integer.toString(colorFixed));

		ConfigUtils.storeColorMappings(style.addGroup("colorMappings"), colorMappings);
	}

}
