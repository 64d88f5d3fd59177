/*
 * Base for visitors that draw one layer at one time value. A visitor captures the drawer, the
 * layer, the time and the painter's zoom level once, at construction. The three get...GroupData
 * methods turn a colour, float or option selector group into a small holder by the same scheme. In
 * MAPPING mode they resolve an attribute plus a numeric or discrete mapping from the group's
 * provider. In ATTRIBUTE mode they resolve only the attribute, and any other mode leaves every
 * field null. Subclasses supply getAttributeByName to find attributes in their own data.
 */
package com.welrania.via.layers;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.OptionMapping;

public abstract class AbstractDisplayVisitor<E extends Attribute, F> {
	public final AbstractLayer layer;
	public final ViaDrawer drawer;
	public final float time;
	public final float zoomLevel;
	public final ViaPainter p;

	/**
	 * A null drawer is accepted: zoomLevel becomes NaN, so every comparison with it is false, and
	 * p stays null.
	 */
	public AbstractDisplayVisitor(ViaDrawer drawer, AbstractLayer layer, float time) {
		this.drawer = drawer;
		this.layer = layer;
		this.time = time;
		if (drawer != null) {
			zoomLevel = this.drawer.getPainter().getZoomLevel();
			p = this.drawer.getPainter();
		} else {
			zoomLevel = Float.NaN;
			p = null;
		}
	}

	/**
	 * A null result is tolerated by the get...GroupData methods, which then skip the hasNewData
	 * call.
	 */
	public abstract E getAttributeByName(String name);

	public ColorData<E> getColorGroupData(ColorGroup colorGroup) {
		ColorData<E> colorData = new ColorData<E>();
		if (colorGroup.type == SelectorGroup.PropertyType.MAPPING) {
			// The mapping and the attribute are both looked up by mappingAttributeName, so they
			// refer to the same attribute.
			ColorMapping colorMapping = colorGroup.getColorMappingProvider().getColorsForAttribute(
					colorGroup.mappingAttributeName);
			colorData.attribute = getAttributeByName(colorGroup.mappingAttributeName);
			// At most one of the two mapping fields is set; a null mapping or a mapping of another
			// kind fails both instanceof checks and leaves both null.
			if (colorMapping instanceof NumericColorMapping) {
				colorData.discreteColorMapping = null;
				colorData.numericColorMapping = (NumericColorMapping) colorMapping;
			} else if (colorMapping instanceof DiscreteColorMapping) {
				colorData.discreteColorMapping = (DiscreteColorMapping) colorMapping;
				colorData.numericColorMapping = null;
			} else {
				colorData.discreteColorMapping = null;
				colorData.numericColorMapping = null;
			}
		} else if (colorGroup.type == SelectorGroup.PropertyType.ATTRIBUTE) {
			// ATTRIBUTE mode reads attributeAttributeName, a field separate from
			// mappingAttributeName, and leaves both mapping fields at their default null.
			colorData.attribute = getAttributeByName(colorGroup.attributeAttributeName);
		} else {
			colorData.discreteColorMapping = null;
			colorData.numericColorMapping = null;
			colorData.attribute = null;
		}
		// Runs after any of the three branches, passing the visitor's time to whichever attribute
		// was resolved.
		if (colorData.attribute != null) {
			colorData.attribute.hasNewData(time);
		}
		return colorData;
	}

	public FloatData<E> getFloatGroupData(FloatGroup floatGroup) {
		FloatData<E> floatData = new FloatData<E>();
		if (floatGroup.type == SelectorGroup.PropertyType.MAPPING) {
			// Same scheme as getColorGroupData, with the float mapping provider in place of the
			// colour one.
			FloatMapping floatMapping = floatGroup.getFloatMappingProvider().getFloatMappingForAttribute(
					floatGroup.mappingAttributeName);
			floatData.attribute = getAttributeByName(floatGroup.mappingAttributeName);
			if (floatMapping instanceof NumericFloatMapping) {
				floatData.discreteFloatMapping = null;
				floatData.numericFloatMapping = (NumericFloatMapping) floatMapping;
			} else if (floatMapping instanceof DiscreteFloatMapping) {
				floatData.discreteFloatMapping = (DiscreteFloatMapping) floatMapping;
				floatData.numericFloatMapping = null;
			} else {
				floatData.discreteFloatMapping = null;
				floatData.numericFloatMapping = null;
			}
		} else if (floatGroup.type == SelectorGroup.PropertyType.ATTRIBUTE) {
			floatData.attribute = getAttributeByName(floatGroup.attributeAttributeName);
		} else {
			floatData.discreteFloatMapping = null;
			floatData.numericFloatMapping = null;
			floatData.attribute = null;
		}
		if (floatData.attribute != null) {
			floatData.attribute.hasNewData(time);
		}
		return floatData;
	}

	public OptionData<E, F> getOptionGroupData(OptionGroup<F> optionGroup) {
		OptionData<E, F> optionData = new OptionData<E, F>();
		if (optionGroup.type == SelectorGroup.PropertyType.MAPPING) {
			// Same scheme again; the option type F of the group carries through to the returned
			// holder.
			OptionMapping<F> optionMapping = optionGroup.getOptionMappingProvider()
					.getOptionMappingForAttribute(optionGroup.mappingAttributeName);
			optionData.attribute = getAttributeByName(optionGroup.mappingAttributeName);
			if (optionMapping instanceof NumericOptionMapping) {
				optionData.discreteOptionMapping = null;
				// instanceof checks only the raw class, so the type argument F is not verified by
				// this cast.
				optionData.numericOptionMapping = (NumericOptionMapping<F>) optionMapping;
			} else if (optionMapping instanceof DiscreteOptionMapping) {
				optionData.discreteOptionMapping = (DiscreteOptionMapping<F>) optionMapping;
				optionData.numericOptionMapping = null;
			} else {
				optionData.discreteOptionMapping = null;
				optionData.numericOptionMapping = null;
			}
		} else if (optionGroup.type == SelectorGroup.PropertyType.ATTRIBUTE) {
			optionData.attribute = getAttributeByName(optionGroup.attributeAttributeName);
		} else {
			optionData.discreteOptionMapping = null;
			optionData.numericOptionMapping = null;
			optionData.attribute = null;
		}
		if (optionData.attribute != null) {
			optionData.attribute.hasNewData(time);
		}
		return optionData;
	}

	/**
	 * Result of getColorGroupData: discreteColorMapping and numericColorMapping are never both
	 * set, and both are null outside MAPPING mode.
	 */
	public static class ColorData<E> {
		public E attribute;
		public DiscreteColorMapping discreteColorMapping;
		public NumericColorMapping numericColorMapping;
	}

	public static class FloatData<E> {
		public E attribute;
		public NumericFloatMapping numericFloatMapping;
		public DiscreteFloatMapping discreteFloatMapping;
	}

	public static class OptionData<E, F> {
		public E attribute;
		public NumericOptionMapping<F> numericOptionMapping;
		public DiscreteOptionMapping<F> discreteOptionMapping;

	}
}
