/*
 * Computes the visual properties of each shape at one point in time for a shape file layer. The
 * constructor reads the layer's display settings once and keeps, for every property, the chosen
 * attribute together with its numeric and discrete mappings. visit then builds a ShapeVisualData
 * per shape: it starts from the fixed values in the settings and overrides each property from
 * attribute data where a mapping or attribute is set. The two private helpers read an attribute's
 * value for a shape as a number or as a string.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.attributes.DiscreteShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttribute;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;

class ShapeCacheVisitorImpl extends ShapeCacheVisitor {

	/**
	 * This is captured once, so a later change to showLabel only takes effect in a new visitor.
	 */
	private final boolean showLabels;

	private final Attribute pointOptionAttribute;
	private final Attribute lineColorAttribute;
	private final Attribute fillColorAttribute;
	private final Attribute lineTransparencyAttribute;
	private final Attribute fillTransparencyAttribute;
	private final Attribute pointSizeAttribute;
	private final Attribute lineWidthAttribute;
	private final Attribute labelColorAttribute;
	private final Attribute labelTransparencyAttribute;

	private final ShapeLabelProvider labelProvider;

	private final DiscreteOptionMapping<SymbolPainter> discretePointOptionMapping;
	private final NumericOptionMapping<SymbolPainter> numericPointOptionMapping;
	private final DiscreteColorMapping discreteLineColorMapping;
	private final NumericColorMapping numericLineColorMapping;
	private final DiscreteColorMapping discreteFillColorMapping;
	private final NumericColorMapping numericFillColorMapping;
	private final NumericFloatMapping numericLineTransparencyMapping;
	private final DiscreteFloatMapping discreteLineTransparencyMapping;
	private final NumericFloatMapping numericFillTransparencyMapping;
	private final DiscreteFloatMapping discreteFillTransparencyMapping;
	private final NumericFloatMapping numericPointSizeMapping;
	private final DiscreteFloatMapping discretePointSizeMapping;
	private final NumericFloatMapping numericLineWidthMapping;
	private final DiscreteFloatMapping discreteLineWidthMapping;
	private final DiscreteColorMapping discreteLabelColorMapping;
	private final NumericColorMapping numericLabelColorMapping;
	private final NumericFloatMapping numericLabelTransparencyMapping;
	private final DiscreteFloatMapping discreteLabelTransparencyMapping;

	/**
	 * Each group lookup yields an attribute plus a discrete and a numeric mapping. visit checks
	 * which of these are null to choose where each property comes from.
	 */
	ShapeCacheVisitorImpl(ViaDrawer drawer, ShapeFileLayer layer, float time) {
		super(drawer, layer, time);
		ShapeDisplaySettingsData displaySettingsData = layer.displaySettingsData;

		showLabels = displaySettingsData.showLabel;

		AbstractDisplayVisitor.OptionData<Attribute, SymbolPainter> optionData = getOptionGroupData(displaySettingsData.pointOptionGroup);
		pointOptionAttribute = optionData.attribute;
		discretePointOptionMapping = optionData.discreteOptionMapping;
		numericPointOptionMapping = optionData.numericOptionMapping;

		// One colorData and one floatData variable are reused for each group; every field is
		// copied out before the next lookup replaces it.
		AbstractDisplayVisitor.ColorData<Attribute> colorData;
		colorData = getColorGroupData(displaySettingsData.lineColorGroup);
		lineColorAttribute = colorData.attribute;
		discreteLineColorMapping = colorData.discreteColorMapping;
		numericLineColorMapping = colorData.numericColorMapping;

		colorData = getColorGroupData(displaySettingsData.fillColorGroup);
		fillColorAttribute = colorData.attribute;
		discreteFillColorMapping = colorData.discreteColorMapping;
		numericFillColorMapping = colorData.numericColorMapping;

		AbstractDisplayVisitor.FloatData<Attribute> floatData;
		floatData = getFloatGroupData(displaySettingsData.lineTransparencyGroup);
		lineTransparencyAttribute = floatData.attribute;
		discreteLineTransparencyMapping = floatData.discreteFloatMapping;
		numericLineTransparencyMapping = floatData.numericFloatMapping;

		floatData = getFloatGroupData(displaySettingsData.fillTransparencyGroup);
		fillTransparencyAttribute = floatData.attribute;
		discreteFillTransparencyMapping = floatData.discreteFloatMapping;
		numericFillTransparencyMapping = floatData.numericFloatMapping;

		floatData = getFloatGroupData(displaySettingsData.pointSizeGroup);
		pointSizeAttribute = floatData.attribute;
		discretePointSizeMapping = floatData.discreteFloatMapping;
		numericPointSizeMapping = floatData.numericFloatMapping;

		floatData = getFloatGroupData(displaySettingsData.lineWidthGroup);
		lineWidthAttribute = floatData.attribute;
		discreteLineWidthMapping = floatData.discreteFloatMapping;
		numericLineWidthMapping = floatData.numericFloatMapping;

		colorData = getColorGroupData(displaySettingsData.labelColorGroup);
		labelColorAttribute = colorData.attribute;
		discreteLabelColorMapping = colorData.discreteColorMapping;
		numericLabelColorMapping = colorData.numericColorMapping;

		floatData = getFloatGroupData(displaySettingsData.labelTransparencyGroup);
		labelTransparencyAttribute = floatData.attribute;
		discreteLabelTransparencyMapping = floatData.discreteFloatMapping;
		numericLabelTransparencyMapping = floatData.numericFloatMapping;

		// Label text comes from the label text group and the layer's attributes. The provider is
		// built even when labels are off but is only used when showLabels is set.
		labelProvider = new ShapeLabelProvider(displaySettingsData.labelTextGroup, layer.attributes());

	}

	/**
	 * Returns a new object per call and writes no visitor state, so one instance can serve many
	 * shapes for its fixed time.
	 */
	public ShapeFileLayer.ShapeVisualData visit(Shape shape) {
		ShapeFileLayer.ShapeVisualData data = new ShapeFileLayer.ShapeVisualData();

		// Default values
		ShapeDisplaySettingsData displaySettingsData = ((ShapeFileLayer) layer).displaySettingsData;
		data.style = displaySettingsData.pointOptionGroup.optionFixed;
		data.pointSize = displaySettingsData.pointSizeGroup.floatFixed;
		data.lineColor = displaySettingsData.lineColorGroup.colorFixed;
		data.fillColor = displaySettingsData.fillColorGroup.colorFixed;
		data.lineSize = displaySettingsData.lineWidthGroup.floatFixed;
		data.lineTransparency = displaySettingsData.lineTransparencyGroup.floatFixed;
		data.fillTransparency = displaySettingsData.fillTransparencyGroup.floatFixed;
		data.label = null;
		data.labelColor = displaySettingsData.labelColorGroup.colorFixed;
		data.labelTransparency = displaySettingsData.labelTransparencyGroup.floatFixed;

		// Every property follows the same precedence: a numeric mapping wins over a discrete one,
		// and without a mapping the raw attribute value is used if an attribute is set; otherwise
		// the fixed value stays. Point style has no raw-value case, so with neither mapping it
		// keeps the fixed option.
		if (numericPointOptionMapping != null) {
			data.style = numericPointOptionMapping.getValue(getNumericValue(pointOptionAttribute, shape, time));
		} else if (discretePointOptionMapping != null) {
			data.style = discretePointOptionMapping.getValue(getDiscreteValue(pointOptionAttribute, shape, time));
		}
		if (numericPointSizeMapping != null) {
			data.pointSize = numericPointSizeMapping.getValue(getNumericValue(pointSizeAttribute, shape, time));
		} else if (discretePointSizeMapping != null) {
			data.pointSize = discretePointSizeMapping.getValue(getDiscreteValue(pointSizeAttribute, shape, time));
		} else if (pointSizeAttribute != null) {
			// The raw value is narrowed to float; when the attribute is not numeric the helper
			// returns NaN, and the point size becomes NaN.
			data.pointSize = (float) getNumericValue(pointSizeAttribute, shape, time);
		}
		if (numericLineWidthMapping != null) {
			data.lineSize = numericLineWidthMapping.getValue(getNumericValue(lineWidthAttribute, shape, time));
		} else if (discreteLineWidthMapping != null) {
			data.lineSize = discreteLineWidthMapping.getValue(getDiscreteValue(lineWidthAttribute, shape, time));
		} else if (lineWidthAttribute != null) {
			data.lineSize = (float) getNumericValue(lineWidthAttribute, shape, time);
		}
		if (numericLineColorMapping != null) {
			data.lineColor = numericLineColorMapping.getColor(getNumericValue(lineColorAttribute, shape, time));
		} else if (discreteLineColorMapping != null) {
			data.lineColor = discreteLineColorMapping.getColor(getDiscreteValue(lineColorAttribute, shape, time));
		} else if (lineColorAttribute != null) {
			// The raw value is truncated to int and used as the colour, so 3.7 becomes 3. A
			// non-numeric attribute yields NaN, which Java casts to 0.
			data.lineColor = (int) getNumericValue(lineColorAttribute, shape, time);
		}
		if (numericFillColorMapping != null) {
			data.fillColor = numericFillColorMapping.getColor(getNumericValue(fillColorAttribute, shape, time));
		} else if (discreteFillColorMapping != null) {
			data.fillColor = discreteFillColorMapping.getColor(getDiscreteValue(fillColorAttribute, shape, time));
		} else if (fillColorAttribute != null) {
			data.fillColor = (int) getNumericValue(fillColorAttribute, shape, time);
		}
		if (numericLineTransparencyMapping != null) {
			data.lineTransparency = numericLineTransparencyMapping
					.getValue(getNumericValue(lineTransparencyAttribute, shape, time));
		} else if (discreteLineTransparencyMapping != null) {
			data.lineTransparency = discreteLineTransparencyMapping
					.getValue(getDiscreteValue(lineTransparencyAttribute, shape, time));
		} else if (lineTransparencyAttribute != null) {
			// Transparency raw values pass through with only float narrowing; no range is applied
			// here.
			data.lineTransparency = (float) getNumericValue(lineTransparencyAttribute, shape, time);
		}
		if (numericFillTransparencyMapping != null) {
			data.fillTransparency = numericFillTransparencyMapping
					.getValue(getNumericValue(fillTransparencyAttribute, shape, time));
		} else if (discreteFillTransparencyMapping != null) {
			data.fillTransparency = discreteFillTransparencyMapping
					.getValue(getDiscreteValue(fillTransparencyAttribute, shape, time));
		} else if (fillTransparencyAttribute != null) {
			data.fillTransparency = (float) getNumericValue(fillTransparencyAttribute, shape, time);
		}

		// Label text, colour and transparency are computed only when labels are shown. Otherwise
		// the label stays null and the label colour and transparency keep their fixed values.
		if (showLabels) {
			data.label = labelProvider.get(shape, time);
			if (numericLabelColorMapping != null) {
				data.labelColor = numericLabelColorMapping.getColor(getNumericValue(labelColorAttribute, shape, time));
			} else if (discreteLabelColorMapping != null) {
				data.labelColor = discreteLabelColorMapping.getColor(getDiscreteValue(labelColorAttribute, shape, time));
			} else if (labelColorAttribute != null) {
				data.labelColor = (int) getNumericValue(labelColorAttribute, shape, time);
			}
			if (numericLabelTransparencyMapping != null) {
				data.labelTransparency = numericLabelTransparencyMapping
						.getValue(getNumericValue(labelTransparencyAttribute, shape, time));
			} else if (discreteLabelTransparencyMapping != null) {
				data.labelTransparency = discreteLabelTransparencyMapping
						.getValue(getDiscreteValue(labelTransparencyAttribute, shape, time));
			} else if (labelTransparencyAttribute != null) {
				data.labelTransparency = (float) getNumericValue(labelTransparencyAttribute, shape, time);
			}
		}
		return data;
	}

	/**
	 * Shape-specific numeric attributes read their value from the Shape itself, and other numeric
	 * attributes read it by the shape's id. A null or non-numeric attribute gives NaN instead of
	 * an exception.
	 */
	private double getNumericValue(Attribute attribute, Shape shape, float time) {
		if (attribute instanceof NumericShapeAttribute) {
			return ((NumericShapeAttribute) attribute).getValue(shape, time);
		} else if (attribute instanceof NumericAttribute) {
			return ((NumericAttribute) attribute).getValue(shape.getId(), time);
		}
		return Double.NaN;
	}

	/**
	 * Uses the same dispatch as getNumericValue, for discrete attributes. A null or non-discrete
	 * attribute yields null, which is then passed to the discrete mapping.
	 */
	private String getDiscreteValue(Attribute attribute, Shape shape, float time) {
		if (attribute instanceof DiscreteShapeAttribute) {
			return ((DiscreteShapeAttribute) attribute).getValue(shape, time);
		} else if (attribute instanceof DiscreteAttribute) {
			return ((DiscreteAttribute) attribute).getValue(shape.getId(), time);
		}
		return null;
	}
}
