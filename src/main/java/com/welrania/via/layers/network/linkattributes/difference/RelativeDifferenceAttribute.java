/*
 * Computes, for a link and time, the relative change (b - a) / a between two numeric link
 * attributes held by an AttributeDifference, each scaled by its own factor. The time bounds span
 * both attributes. listValues samples every link of network A across that span and passes each
 * value to a listener. The default color and width mappings are centred on zero change.
 */
package com.welrania.via.layers.network.linkattributes.difference;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class RelativeDifferenceAttribute extends AbstractAttribute implements NumericLinkAttribute {

	private final AttributeDifference difference;
	private final String name;

	RelativeDifferenceAttribute(AttributeFactory factory, String uuid, AttributeDifference difference, String name) {
		super(factory, uuid);

		this.difference = difference;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasNewData(float newTime) {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		// The non-short-circuit | asks both attributes even when A already reports new data, so
		// each one gets the call. A missing attribute counts as having no new data.
		return (attributeA == null ? false : attributeA.hasNewData(newTime)) | (attributeB == null ? false : attributeB.hasNewData(newTime));
	}

	@Override
	public double getValue(Id id, float time) {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		if(attributeA == null || attributeB == null) {
			return Double.NaN;
		}

		double a = Double.NaN;
		try {
			a = attributeA.getValue(id, time) * difference.getFactorA();
		}
		catch(Exception e) {
		}
		double b = Double.NaN;
		try {
			b = attributeB.getValue(id, time) * difference.getFactorB();
		}
		catch(Exception e) {
		}

		// A zero base yields NaN rather than an infinite ratio.
		if(a == 0) {
			return Double.NaN;
		}

		return (b-a)/a;
	}

	public void listValues(NumericValueListener listener) {
		float minTime = getMinTime();
		float maxTime = getMaxTime();
		// Non-finite bounds collapse the range to time 0, so each link is sampled once. This
		// happens when an attribute is missing or either bound is NaN.
		if(!Float.isFinite(minTime) || !Float.isFinite(maxTime)) {
			minTime = 0;
			maxTime = 0;
		}

		// Samples are 300 time units apart and include the upper bound when it is reached exactly:
		// a range from 0 to 600 gives samples at 0, 300 and 600.
		final float timeInc = 5*60;

		NetworkLayer layer = difference.getNetworkA();
		if(layer == null) {
			return;
		}

		for(NetworkLayer.LinkIterator linkIter = layer.linkIterator(); linkIter.hasNext();) {
			Link link = linkIter.next();
			for(float time = minTime; time <= maxTime; time += timeInc) {
				double value = getValue(link.getId(), time);
				// Each sample has weight 1. A false return from the listener stops the whole scan
				// at once.
				if(!listener.addValue(value, 1)) {
					return;
				}
			}
		}
	}

	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();

		// Stops lie at plus and minus 1, matching the fractions getValue yields, such as 0.5.
		ramp.addColor(-1.0, 0xFF00FF00);
		ramp.addColor(0, 0xFFFFFFFF);
		ramp.addColor(1.0, 0xFFFF0000);

		return ramp;
	}

	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();

		// Widths are 5 at either extreme and 1 at no change, so the width follows the size of a
		// change whatever its sign.
		mapping.addMapping(-1.0, 5f);
		mapping.addMapping(0.0, 1f);
		mapping.addMapping(1.0, 5f);

		return mapping;
	}

	@Override
	public void remove() {

	}

	@Override
	public float getMinTime() {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		if(attributeA == null || attributeB == null) {
			return Float.NaN;
		}

		float minA = attributeA.getMinTime();
		float minB = attributeB.getMinTime();

		// Math.min and Math.max return NaN when either input is NaN, so one attribute without a
		// time range makes this bound NaN.
		return Math.min(minA, minB);
	}

	@Override
	public float getMaxTime() {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		if(attributeA == null || attributeB == null) {
			return Float.NaN;
		}

		float maxA = attributeA.getMaxTime();
		float maxB = attributeB.getMaxTime();

		return Math.max(maxA, maxB);
	}

	@Override
	public double getValue(Link link, float time) {
		return getValue(link.getId(), time);
	}

	public AttributeDifference getDifference() {
		return difference;
	}

}
