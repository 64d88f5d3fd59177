/*
 * Draws one straight line per count station, from the station's reprojected coordinate to a point
 * 95% of the way along the station's link. Stations whose link the network layer does not return
 * are skipped. The constructor reads the connector color, transparency and width groups once,
 * caching their fixed defaults and any attribute-driven mappings, so each visit only evaluates
 * mappings at the visitor's time. Width and color come from a numeric or discrete attribute when
 * one is set, and transparency is then always applied to the chosen color.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class ConnectorDisplayVisitor extends DisplayVisitor {

	/**
	 * Resolves each station's link id to the link whose geometry the connector ends on.
	 */
	private final NetworkLayer networkLayer;

	private final CountAttribute connectorColorAttribute;
	private final CountAttribute connectorTransparencyAttribute;
	private final CountAttribute connectorWidthAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;
	private final NumericFloatMapping numericWidthMapping;
	private final DiscreteFloatMapping discreteWidthMapping;

	/**
	 * Fixed values from the settings groups, used when no attribute mapping applies.
	 */
	private final int defaultConnectorColor;
	private final float defaultConnectorTransparency;
	private final float defaultConnectorWidth;

	ConnectorDisplayVisitor(ViaDrawer drawer, CarCountsLayer layer, NetworkLayer networkLayer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time, ct);
		this.networkLayer = networkLayer;

		ColorGroup colorGroup = layer.displaySettingsData.connectorColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.connectorTransparencyGroup;
		FloatGroup widthGroup = layer.displaySettingsData.connectorWidthGroup;

		defaultConnectorColor = colorGroup.colorFixed;
		defaultConnectorTransparency = transparencyGroup.floatFixed;
		defaultConnectorWidth = widthGroup.floatFixed;

		// visit casts each attribute to the numeric or discrete kind matching whichever of its
		// mappings is non-null.
		ColorData<CountAttribute> colorData = getColorGroupData(colorGroup);
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;
		connectorColorAttribute = colorData.attribute;

		FloatData<CountAttribute> floatData = getFloatGroupData(transparencyGroup);
		discreteTransparencyMapping = floatData.discreteFloatMapping;
		numericTransparencyMapping = floatData.numericFloatMapping;
		connectorTransparencyAttribute = floatData.attribute;

		// The FloatData variable is reused for width after the transparency fields have been
		// copied out.
		floatData = getFloatGroupData(widthGroup);
		discreteWidthMapping = floatData.discreteFloatMapping;
		numericWidthMapping = floatData.numericFloatMapping;
		connectorWidthAttribute = floatData.attribute;
	}

	@Override
	public void visit(CarCountsLayer.CountStationData count) {
		Link link = networkLayer.getLink(count.linkId);
		// Stations on links missing from the network draw nothing.
		if (link == null) {
			return;
		}

		float strokeWidth = defaultConnectorWidth;
		// Width is chosen by the attribute's type rather than by which mapping is non-null; an
		// attribute of neither type keeps the fixed width.
		if (connectorWidthAttribute instanceof NumericCountAttribute) {
			float factor = numericWidthMapping.getValue(((NumericCountAttribute)connectorWidthAttribute).getValue(count, time));
			strokeWidth = factor;
		} else if (connectorWidthAttribute instanceof DiscreteCountAttribute) {
			float factor = discreteWidthMapping.getValue(((DiscreteCountAttribute)connectorWidthAttribute).getValue(count, time));
			strokeWidth = factor;
		}
		
		
		int c = defaultConnectorColor;
		if (numericColorMapping != null) {
			c = numericColorMapping.getColor(((NumericCountAttribute)connectorColorAttribute).getValue(count, time));
			p.stroke(c);
		} else if (discreteColorMapping != null) {
			c = discreteColorMapping.getColor(((DiscreteCountAttribute)connectorColorAttribute).getValue(count, time));
		}

		// Every branch applies a transparency, so even the fixed color passes through
		// applyTransparency with the fixed value.
		if (numericTransparencyMapping != null) {
			float t = numericTransparencyMapping.getValue(((NumericCountAttribute)connectorTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else if (discreteTransparencyMapping != null) {
			float t = discreteTransparencyMapping.getValue(((DiscreteCountAttribute)connectorTransparencyAttribute).getValue(count, time));
			c = ColorUtils.applyTransparency(c, t);
		} else {
			c = ColorUtils.applyTransparency(c, defaultConnectorTransparency);
		}

		// Writes the projected station position into the shared coord scratch object, which is
		// read immediately.
		ct.reproject(count.coordinate.getX(), count.coordinate.getY(), coord);
		float x = (float)coord.x;
		float y = (float)coord.y;

		p.stroke(c);
		// Dividing by the zoom level keeps the on-screen thickness constant; for example, width 4
		// at zoom 2 gives a stroke weight of 2.
		p.strokeWeight(strokeWidth / drawer.getPainter().getZoomLevel());
		// The far end is interpolated at 0.95 from the link's from-node toward its to-node, so a
		// link from (0,0) to (100,0) ends the line at (95,0).
		p.line(x, y, link.getFromX() + (link.getToX() - link.getFromX()) * 0.95f, link.getFromY() + (link.getToY() - link.getFromY()) * 0.95f);
	}

}
