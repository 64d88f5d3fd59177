package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.Coordinate;

/**
 * Draws one aspect (zone, symbol, chart, label) of each visited zone of an aggregator layer.
 * Values of attributes are read per zone; F is the kind of option the aspect is drawn with.
 */
public abstract class DisplayVisitor<F> extends AbstractDisplayVisitor<Attribute, F> {
	protected final AbstractAggregatorLayer<?> aggregatorLayer;
	protected final AbstractAggregatorDisplaySettingsData<?> settings;
	protected final CoordinateTransformation ct;
	protected final Coordinate coordinate = new Coordinate();

	protected DisplayVisitor(ViaDrawer drawer, AbstractAggregatorLayer<?> layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, time);
		this.aggregatorLayer = layer;
		this.settings = layer.getDisplaySettingsData();
		this.ct = ct;
	}

	public abstract void visit(AggregationZone zone);

	@Override
	public Attribute getAttributeByName(String name) {
		return settings.getAttributeByName(name);
	}

	protected double getNumericValue(Attribute attribute, AggregationZone zone) {
		if (attribute instanceof NumericAggregationZoneAttribute) {
			return ((NumericAggregationZoneAttribute) attribute).getValue(zone, time);
		}
		return Double.NaN;
	}

	protected String getDiscreteValue(Attribute attribute, AggregationZone zone) {
		if (attribute instanceof DiscreteAggregationZoneAttribute) {
			return ((DiscreteAggregationZoneAttribute) attribute).getValue(zone, time);
		}
		return null;
	}

	/**
	 * The colour from the mapping of the colour data (or the fixed colour), with the transparency
	 * from the mapping of the transparency data (or the fixed transparency) applied.
	 */
	protected int getColor(AggregationZone zone, ColorData<Attribute> colorData, int fixedColor, FloatData<Attribute> transparencyData, float fixedTransparency) {
		int color = fixedColor;
		if (colorData.numericColorMapping != null) {
			color = colorData.numericColorMapping.getColor(getNumericValue(colorData.attribute, zone));
		} else if (colorData.discreteColorMapping != null) {
			color = colorData.discreteColorMapping.getColor(getDiscreteValue(colorData.attribute, zone));
		}
		return ColorUtils.applyTransparency(color, getFloat(zone, transparencyData, fixedTransparency));
	}

	/**
	 * The value from the mapping of the float data, the attribute's value itself, or the fixed
	 * value.
	 */
	protected float getFloat(AggregationZone zone, FloatData<Attribute> floatData, float fixedValue) {
		if (floatData.numericFloatMapping != null) {
			return floatData.numericFloatMapping.getValue(getNumericValue(floatData.attribute, zone));
		} else if (floatData.discreteFloatMapping != null) {
			return floatData.discreteFloatMapping.getValue(getDiscreteValue(floatData.attribute, zone));
		} else if (floatData.attribute instanceof NumericAggregationZoneAttribute) {
			return (float) getNumericValue(floatData.attribute, zone);
		}
		return fixedValue;
	}

	/**
	 * The zone center in drawing coordinates.
	 */
	protected Coordinate center(AggregationZone zone) {
		ct.reproject(zone.getCenterX(), zone.getCenterY(), coordinate);
		return coordinate;
	}
}
