/*
 * Numeric count-station attribute giving the distance from a station's coordinate to the midpoint
 * of the network link it counts. Depending on a constructor flag, it gives either that raw
 * distance or the distance divided by the link's straight-line length. Values are looked up
 * through the layer's network layer on each call and do not depend on time, so hasNewData always
 * returns false. NaN marks a station with no coordinate, a layer with no network layer, or a link
 * id not found. The default colour ramp and width mapping each give NaN its own entry, with width
 * 5 for NaN.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.data.coords.CoordUtils;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CountStationDataIterator;
import com.welrania.via.layers.network.Link;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

public class ConnectionLengthAttribute extends AbstractAttribute implements NumericCountAttribute {
	public static final String connectionLength = "Connection Length";
	public static final String connectionLengthRealtiveToLinkLength = "Connection Length / Link Length";
	private final CarCountsLayer layer;
	private final boolean realtiveToLinkLength;

	public ConnectionLengthAttribute(final AttributeFactory factory, final String uuid,
	        final CarCountsLayer layer, final boolean realtiveToLinkLength) {
		super(factory, uuid);
		this.layer = layer;
		this.realtiveToLinkLength = realtiveToLinkLength;
	}

	/**
	 * The midpoint is each from-coordinate plus half the coordinate delta; the time argument is
	 * not used.
	 */
	@Override
	public double getValue(final CarCountsLayer.CountStationData count, final float time) {
		if (count.coordinate == null) {
			return Double.NaN;
		}
		if (this.layer.getNetworkLayer() != null) {
			final Link link = this.layer.getNetworkLayer().getLink(count.linkId);
			if (link != null) {
				final double deltaX = link.getToX() - link.getFromX();
				final double deltaY = link.getToY() - link.getFromY();
				final double linkX = link.getFromX() + (deltaX * 0.5);
				final double linkY = link.getFromY() + (deltaY * 0.5);
				final double distance = CoordUtils.calcDistance(count.coordinate,
				        new CoordImpl(linkX, linkY));
				if (this.realtiveToLinkLength) {
					// Example: a link from (0,0) to (100,0) has linkDistance 100, so a distance of
					// 30 gives 0.3. A link whose ends coincide gives linkDistance 0, so the result
					// is Infinity, or NaN if distance is also 0.
					final double linkDistance = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
					return distance / linkDistance;
				}
				return distance;
			}
		}
		return Double.NaN;
	}


	/**
	 * The id is looked up in the layer's count map; an unknown id gives NaN.
	 */
	@Override
	public double getValue(final Id countId, final float time) {
		final CarCountsLayer.CountStationData count = this.layer.getCountData().get(countId);
		if (count != null) {
			return getValue(count, time);
		}
		return Double.NaN;
	}


	@Override
	public boolean hasNewData(final float newTime) {
		return false;
	}


	@Override
	public String getName() {
		if (this.realtiveToLinkLength) {
			return connectionLengthRealtiveToLinkLength;
		}
		return connectionLength;
	}


	/**
	 * Offers one value per station with weight 1, and stops as soon as the listener returns false;
	 * time 0 is passed because getValue ignores time.
	 */
	@Override
	public void listValues(final NumericValueListener listener) {
		final CountStationDataIterator iter = this.layer.countStationDataIterator();
		while (iter.hasNext()) {
			final CarCountsLayer.CountStationData data = iter.next();
			final double value = getValue(data, 0);
			if (!listener.addValue(value, 1)) {
				return;
			}
		}
	}

	/**
	 * The anchors depend on the mode: 1.0, 1.5 and 2.0 for the ratio, 0, 50 and 100 for the raw
	 * distance. NaN has its own colour in both.
	 */
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping ramp = new NumericColorMapping();
		if (this.realtiveToLinkLength) {
			ramp.addColor(1.0,
			        ColorUtils.color2int(0, 255, 0, 255));
			ramp.addColor(1.5,
			        ColorUtils.color2int(255, 255, 0, 255));
			ramp.addColor(2.0,
			        ColorUtils.color2int(255, 0, 0, 255));
			ramp.addColor(Double.NaN,
			        ColorUtils.color2int(0, 0, 255, 255));
		} else {
			ramp.addColor(0.0,
			        ColorUtils.color2int(0, 255, 0, 255));
			ramp.addColor(50.0,
			        ColorUtils.color2int(255, 255, 0, 255));
			ramp.addColor(100.0,
			        ColorUtils.color2int(255, 0, 0, 255));
			ramp.addColor(Double.NaN,
			        ColorUtils.color2int(0, 0, 255, 255));
		}
		return ramp;
	}

	/**
	 * Uses the same anchors as the colour ramp, mapped to widths 1, 2 and 3.
	 */
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		final NumericFloatMapping map = new NumericFloatMapping();
		if (this.realtiveToLinkLength) {
			map.addMapping(1.0, 1.0f);
			map.addMapping(1.5, 2.0f);
			map.addMapping(2.0, 3.0f);
			map.addMapping(Double.NaN, 5.0f);
		} else {
			map.addMapping(0.0, 1.0f);
			map.addMapping(50.0, 2.0f);
			map.addMapping(100.0, 3.0f);
			map.addMapping(Double.NaN, 5.0f);
		}
		return map;
	}

	@Override
	public void remove() {
		// no resources to clean up
	}
}
