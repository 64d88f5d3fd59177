package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.io.config.Group;

/**
 * Provides means of saving/loading settings of value selection. It can have a
 * fixed value or values provided by a single attribute which is used to get
 * values from a specific mapping.
 *
 */
public abstract class SelectorGroup implements SetupDialogGroup {

	public enum PropertyType {
		NONE, FIXED, ATTRIBUTE, MAPPING
	}

	/**
	 * Keys written here are read back by the subclasses' loadStyle through super, so key names
	 * must stay in step.
	 */
	public PropertyType type = PropertyType.FIXED;

	public String attributeAttributeName = null;

	public String mappingAttributeName = null;

	final AttributeProviderByName attributeProvider;

	public SelectorGroup(AttributeProviderByName attributeProvider) {
		this.attributeProvider = attributeProvider;
	}

	@Override
	public void loadStyle(Group style) {
		// Stored type names must match the enum constants exactly, or valueOf throws
		// IllegalArgumentException.
		type = PropertyType.valueOf(style.getParamValue("type", type.name()));
		attributeAttributeName = style.getParamValue("attributeAttributeName", attributeAttributeName);
		// Empty strings become null so that saveStyle leaves the key out.
		if ("".equals(attributeAttributeName)) {
			attributeAttributeName = null;
		}
		mappingAttributeName = style.getParamValue("mappingAttributeName", mappingAttributeName);
		if ("".equals(mappingAttributeName)) {
			mappingAttributeName = null;
		}
	}

	@Override
	public void saveStyle(Group style) {
		style.addParam("type", type.name());
		// Null names are not written, so loading keeps the current value when the key is absent.
		if (attributeAttributeName != null) {
			style.addParam("attributeAttributeName", attributeAttributeName);
		}
		if (mappingAttributeName != null) {
			style.addParam("mappingAttributeName", mappingAttributeName);
		}
	}

}
