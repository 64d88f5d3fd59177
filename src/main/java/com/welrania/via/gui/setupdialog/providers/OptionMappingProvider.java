package com.welrania.via.gui.setupdialog.providers;

import com.welrania.via.mapping.option.OptionMapping;

/**
 * Gives the option mapping (symbol, chart, label position) used for an attribute. The options'
 * type is the provider's to know, so the mapping is raw.
 */
public interface OptionMappingProvider
{
	/**
	 * @return the mapping for the attribute with the given name, or null when there is none
	 */
	@SuppressWarnings("rawtypes")
	public OptionMapping getOptionMappingForAttribute(String attributeName);
}
