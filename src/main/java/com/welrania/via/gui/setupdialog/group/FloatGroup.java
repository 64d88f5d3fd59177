package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.providers.FloatMappingProvider;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.mapping.floatnumber.FloatMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides means of saving/loading settings of value providers using float
 * values. It can have values provided by multiple attributes, so it supports
 * multiple {@link FloatMapping}s as well.
 *
 */
public class FloatGroup extends SelectorGroup {

	/**
	 * Mappings where keys are attribute names. Mappings with attribute names
	 * which are not loaded by provider are ignored.
	 */
	public final Map<String, FloatMapping> floatMappings = new HashMap<>();

	public float floatFixed = 0;

	/**
	 * @param valueProvider
	 */
	public FloatGroup(AttributeProviderByName valueProvider) {
		super(valueProvider);
	}

	/**
	 * Same lazy-default scheme as the color mappings: defaults are cached in the map on first
	 * request, and the attribute's own default is used for both discrete and numeric attributes.
	 */
	public FloatMappingProvider getFloatMappingProvider() {
		return new FloatMappingProvider() {

			@Override
			public FloatMapping getFloatMappingForAttribute(String attributeName) {
				Attribute p = attributeProvider.getAttributeByName(attributeName);
				if (p != null) {
					FloatMapping c = floatMappings.get(attributeName);
					if (c == null) {
						if (p instanceof DiscreteAttribute) {
							c = ((DiscreteAttribute) p).getDefaultFloatMapping();
						} else if (p instanceof NumericAttribute) {
							c = ((NumericAttribute) p).getDefaultFloatMapping();
						} else {
							throw new RuntimeException("Unknown ValueProvider type: " + p.getClass().toString());
						}
						floatMappings.put(attributeName, c);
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
		floatFixed = style.getFloatParamValue("floatFixed", floatFixed);

		Element floatMappingsGroup = style.get("floatMappings");
		if (floatMappingsGroup instanceof Group) {
			// Loads into the existing map without clearing it first.
			ConfigUtils.loadFloatMappings((Group) floatMappingsGroup, floatMappings);
		}
	}

	@Override
	public void saveStyle(Group style) {
		super.saveStyle(style);
		style.addParam("floatFixed", Float.toString(floatFixed));

		ConfigUtils.storeFloatMappings(style.addGroup("floatMappings"), floatMappings);
	}

}
