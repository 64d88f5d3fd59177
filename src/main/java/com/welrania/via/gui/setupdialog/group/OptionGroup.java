/*
 * Extends the selector settings with one fixed option and per-attribute option mappings.
 * optionFinder turns stored identifiers back into options and optionIdentifier does the reverse,
 * so loadStyle and saveStyle need a matching pair. The provider from getOptionMappingProvider
 * builds a default mapping the first time it is asked for an attribute that has none, and caches
 * it.
 */
package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.providers.OptionMappingProvider;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides means of saving/loading settings of value providers using options.
 * It can have values provided by multiple attributes, so it supports
 * multiple {@link OptionMapping}s as well.
 *
 */
public class OptionGroup<E> extends SelectorGroup {

	/**
	 * Mappings where keys are attribute names. Mappings with attribute names
	 * which are not loaded by provider are ignored.
	 */
	public final Map<String, OptionMapping<E>> optionMappings = new HashMap<>();

	/**
	 * Starts as the constructor's default option and is replaced on load by whatever optionFinder
	 * returns for "styleFixed".
	 */
	public Option<E> optionFixed = null;

	private final ConfigUtils.OptionFinder<E> optionFinder;
	private final ConfigUtils.OptionIdentifier<E> optionIdentifier;

	public OptionGroup(AttributeProviderByName valueProvider,
			ConfigUtils.OptionFinder<E> optionFinder, ConfigUtils.OptionIdentifier<E> optionIdentifier,
			Option<E> defaultOption) {
		super(valueProvider);
		this.optionFinder = optionFinder;
		this.optionIdentifier = optionIdentifier;
		this.optionFixed = defaultOption;
	}

	public OptionMappingProvider getOptionMappingProvider() {
		return new OptionMappingProvider() {

			@Override
			public OptionMapping<E> getOptionMappingForAttribute(String attributeName) {
				// Unknown attribute names give null and leave the map untouched.
				Attribute p = attributeProvider.getAttributeByName(attributeName);
				if (p != null) {
					OptionMapping<E> c = optionMappings.get(attributeName);
					// The default is built from optionFixed as it stands at the first request and
					// then kept in optionMappings. Later calls return that cached mapping.
					if (c == null) {
						if (p instanceof DiscreteAttribute) {
							DiscreteOptionMapping<E> values = new DiscreteOptionMapping<>();
							// For discrete attributes the default maps the "*" key to the fixed
							// option. Numeric ones get a single entry at 0.0.
							values.addMapping("*", optionFixed);
							c = values;
							optionMappings.put(attributeName, c);
						} else if (p instanceof NumericAttribute) {
							NumericOptionMapping<E> values = new NumericOptionMapping<>();
							values.addMapping(0.0, optionFixed);
							c = values;
							optionMappings.put(attributeName, c);
						} else {
							// Attributes of any other type throw instead of returning a mapping.
							throw new RuntimeException("Unknown Attribute type: " + p.getClass().toString());
						}
						optionMappings.put(attributeName, c);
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
		String s = style.getParamValue("styleFixed");
		// getOption receives null when "styleFixed" is absent, and its result then replaces the
		// constructor default.
		optionFixed = optionFinder.getOption(s);

		Element styleMappingsGroup = style.get("styleMappings");
		if (styleMappingsGroup instanceof Group) {
			ConfigUtils.loadOptionMappings((Group) styleMappingsGroup, optionMappings, optionFinder);
		}
	}

	@Override
	public void saveStyle(Group style) {
		super.saveStyle(style);
		style.addParam("styleFixed", optionIdentifier.getIdentifier(optionFixed));

		ConfigUtils.storeOptionMappings(style.addGroup("styleMappings"), optionMappings, optionIdentifier);
	}

}
