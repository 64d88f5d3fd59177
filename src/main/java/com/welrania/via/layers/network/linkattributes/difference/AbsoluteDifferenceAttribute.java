/*
 * Exposes a numeric link attribute whose value for a link and time is attribute B times factor B
 * minus attribute A times factor A. Both sides are resolved through the shared AttributeDifference
 * on every call. Its time range is the union of both sources' ranges, and value listing samples
 * each link of network A across that range. If either source attribute cannot be resolved, values
 * and times come back as NaN.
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

public class AbsoluteDifferenceAttribute extends AbstractAttribute implements
		NumericLinkAttribute {
	private String name = "";

	private final AttributeDifference difference;

	public AbsoluteDifferenceAttribute(AttributeFactory factory, String uuid,
			AttributeDifference difference, String name) {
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
		// the non-short-circuit '|' makes sure both attributes are asked
		// for new data, even if the first one already reports new data
		return (attributeA == null ? false : attributeA.hasNewData(newTime))
				| (attributeB == null ? false : attributeB.hasNewData(newTime));
	}

	@Override
	public double getValue(Id id, float time) {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		// Both sides must resolve. If either attribute is missing, the result is NaN rather than a
		// one-sided value.
		if (attributeA != null && attributeB != null) {
			// A read that throws leaves its side at NaN, and NaN on either side makes b - a NaN.
			// Example: with factorA 1 and factorB 2, A reading 10 and B reading 8 give 16 - 10 =
			// 6.
			double a = Double.NaN;
			try {
				a = attributeA.getValue(id, time) * difference.getFactorA();
			} catch (Exception e) {
			}
			double b = Double.NaN;
			try {
				b = attributeB.getValue(id, time) * difference.getFactorB();
			} catch (Exception e) {
			}

			return b - a;
		}

		return Double.NaN;
	}

	@Override
	public double getValue(Link link, float time) {
		// Only the link's id is used, so the same lookup serves callers that hold an Id or a Link.
		return getValue(link.getId(), time);
	}

	public void listValues(NumericValueListener listener) {
		float minTime = getMinTime();
		float maxTime = getMaxTime();
		// NaN from an unresolved source, or an infinite bound, collapses the range to 0..0, so
		// each link yields a single sample at time 0.
		if (!Float.isFinite(minTime) || !Float.isFinite(maxTime)) {
			minTime = 0;
			maxTime = 0;
		}

		// Fixed step of 300 time units. With min 0 and max 900, each link is sampled at 0, 300,
		// 600 and 900, each with weight 1.0.
		float timeInc = 300;

		// Only links of network A are walked, and their ids are also used to read attribute B.
		NetworkLayer layer = difference.getNetworkA();
		if (layer == null) {
			return;
		}
		NetworkLayer.LinkIterator linkIter = layer.linkIterator();
		while (linkIter.hasNext()) {
			Link link = linkIter.next();
			for (float time = minTime; time <= maxTime; time += timeInc) {
				double value = getValue(link.getId(), time);

				// A false return from the listener ends the whole listing, not just the current
				// link.
				if (!listener.addValue(value, 1.0d)) {
					return;
				}
			}
		}
	}

	@Override
	public void remove() {
	}

	@Override
	public float getMinTime() {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		if (attributeA != null && attributeB != null) {
			float minA = attributeA.getMinTime();
			float minB = attributeB.getMinTime();
			// Math.min returns NaN if either minimum is NaN, and so does Math.max below.
			return Math.min(minA, minB);
		}

		return Float.NaN;
	}

	@Override
	public float getMaxTime() {
		NumericLinkAttribute attributeA = difference.getAttributeA();
		NumericLinkAttribute attributeB = difference.getAttributeB();

		if (attributeA != null && attributeB != null) {
			float maxA = attributeA.getMaxTime();
			float maxB = attributeB.getMaxTime();
			return Math.max(maxA, maxB);
		}

		return Float.NaN;
	}

	/**
	 * Stops at -200, 0 and 200 put a zero difference on the middle stop, with equal spans for
	 * negative and positive differences.
	 */
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(-200, 0xFF00FF00);
		ramp.addColor(0, 0xFFFFFFFF);
		ramp.addColor(200, 0xFFFF0000);
		return ramp;
	}

	/**
	 * Both -1 and 1 map to 5.0 and 0 maps to 1.0, so at these points the sign of the difference
	 * does not change the mapped value.
	 */
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(-1, 5.0f);
		mapping.addMapping(0, 1.0f);
		mapping.addMapping(1, 5.0f);
		return mapping;
	}

	public AttributeDifference getDifference() {
		return difference;
	}

}
