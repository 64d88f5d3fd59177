/*
 * Draws each count station as an unfilled circle at its reprojected coordinate, with diameter,
 * color and transparency taken from the coordinate display settings. The constructor resolves the
 * fixed defaults and attribute mappings once. Each visit evaluates them for the station at the
 * visitor's time, converts the size to map units using the zoom level, and strokes the ring.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class CoordinateDisplayVisitor extends DisplayVisitor {

	private final CountAttribute coordinateColorAttribute;
	private final CountAttribute coordinateTransparencyAttribute;
	private final CountAttribute coordinateSizeAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericSizeMapping;
	private final DiscreteFloatMapping discreteSizeMapping;

	/**
	 * Fixed values from the settings groups, used when no attribute mapping applies.
	 */
	private final int defaultCoordinateColor;
	private final float defaultCoordinateTransparency;
	private final float defaultCoordinateSize;

	CoordinateDisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);

		ColorGroup colorGroup = layer.displaySettingsData.coordinateColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.coordinateTransparencyGroup;
		FloatGroup sizeGroup = layer.displaySettingsData.coordinateSizeGroup;

		defaultCoordinateColor = colorGroup.colorFixed;
		defaultCoordinateTransparency = transparencyGroup.floatFixed;
		defaultCoordinateSize = sizeGroup.floatFixed;

		// visit casts each attribute to the numeric or discrete kind matching whichever of its
		// mappings is non-null.
		ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
		coordinateColorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;

		FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
		coordinateTransparencyAttribute = floatData.attribute;
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;

		floatData = getFloatGroupData(sizeGroup);
		coordinateSizeAttribute = floatData.attribute;
		discreteSizeMapping = floatData.discreteFloatMapping;
		numericSizeMapping = floatData.numericFloatMapping;
	}

	@Override
	public void visit(CarCountsLayer.CountStationData count) {
		// Size follows a numeric or discrete attribute when one is selected, otherwise the fixed
		// size; the mapping matching the attribute's type must be present.
		float size = defaultCoordinateSize;
		if (coordinateSizeAttribute instanceof NumericCountAttribute) {
			size = numericSizeMapping.getValue(((NumericCountAttribute)coordinateSizeAttribute).getValue(count, time));
		} else if (coordinateSizeAttribute instanceof DiscreteCountAttribute) {
			size = discreteSizeMapping.getValue(((DiscreteCountAttribute)coordinateSizeAttribute).getValue(count, time));
		}
		// Converting to map units keeps the circle's screen size fixed, so size 10 at zoom 2
		// becomes 5.
		size /= zoomLevel;

		int c = defaultCoordinateColor;
		// Color is chosen by which mapping is non-null, and the attribute is cast to the matching
		// kind.
		if (numericColorMapping != null) {
			c = numericColorMapping.getColor(((NumericCountAttribute)coordinateColorAttribute).getValue(count, time));
		} else if (discreteColorMapping != null) {
			c = discreteColorMapping.getColor(((DiscreteCountAttribute)coordinateColorAttribute).getValue(count, time));
		}

		// Transparency is applied in every branch, falling back to the fixed value.
		if (numericTransparencyMapping != null) {
			float t = numericTransparencyMapping.getValue(((NumericCountAttribute)coordinateTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else if (discreteTransparencyMapping != null) {
			float t = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)coordinateTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else {
			c = ColorUtils.applyTransparency(c, defaultCoordinateTransparency);
		}

		// Reuses the shared coord scratch object; x and y are read right after reprojection.
		ct.reproject(count.coordinate.getX(), count.coordinate.getY(), coord);
		float x = (float)coord.x;
		float y = (float)coord.y;
		p.noFill();
		p.stroke(c);
		// Ring thickness is a fifth of the diameter, so a 5-unit circle gets a 1-unit stroke; both
		// values already include the zoom scaling.
		p.strokeWeight(size / 5f);
		p.ellipse(x, y, size, size);
	}

}
