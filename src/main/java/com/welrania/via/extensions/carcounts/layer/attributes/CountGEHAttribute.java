/*
 * Numeric count-station attribute giving the GEH statistic between real counts and simulated
 * volumes. The simulated volumes are scaled by the layer's display-settings scale factor.
 * Depending on a constructor flag, the value is for the current hour or the mean over 24 hours.
 * The current hour lives in the hour field, which only hasNewData updates; hourly getValue reads
 * it and ignores its time argument. A volume missing from a map comes back NaN from the map
 * helper, which makes that hour's GEH NaN too.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CountStationDataIterator;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.ints.Int2DoubleMap;

public class CountGEHAttribute extends AbstractAttribute implements NumericCountAttribute {
	private static final String hourlyGehValue = "Hourly GEH Value";
	private static final String dailyGehValue = "Daily GEH Value";
	private final CarCountsLayer layer;
	private final boolean overallData;
	/**
	 * Starts at 0 and changes only in hasNewData.
	 */
	private int hour;

	public CountGEHAttribute(final AttributeFactory factory, final String uuid,
	        final CarCountsLayer layer, final boolean overallData) {
		super(factory, uuid);
		this.layer = layer;
		this.overallData = overallData;
	}

	@Override
	public double getValue(final CarCountsLayer.CountStationData count, final float time) {
		// Hours whose GEH is NaN or infinite are skipped. This happens for a missing volume, or
		// for both volumes 0, which gives 0/0. The rest are averaged: GEH 2 and 4 with 22 skipped
		// hours gives 3. If no hour is valid the result is NaN.
		if (this.overallData) {
			double sumGEHs = 0.0;
			int validHours = 0;
			for (int hour = 0; hour < 24; hour++) {
				final double realVolume = getValue(count, count.realVolumes, true, hour);
				final double simVolume = getValue(count, count.simVolumes, false, hour) * this.layer
				        .getCarCountsDisplaySettingsData().getScaleFactor();
				final double value = Math
				        .sqrt(2.0 * (simVolume - realVolume) * (simVolume - realVolume) / (simVolume + realVolume));
				if (!Double.isInfinite(value) && !Double.isNaN(value)) {
					sumGEHs += value;
					validHours++;
				}
			}
			if (validHours > 0) {
				return sumGEHs / validHours;
			}
			return Double.NaN;
		}
		// With both volumes 0 this returns NaN, because no zero guard exists here.
		final double realVolume = getValue(count, count.realVolumes, true, this.hour);
		final double simVolume = getValue(count, count.simVolumes, false, this.hour) * this.layer
		        .getCarCountsDisplaySettingsData().getScaleFactor();
		return Math
		        .sqrt(2.0 * (simVolume - realVolume) * (simVolume - realVolume) / (simVolume + realVolume));

	}

	/**
	 * Real volumes past hour 23 wrap into the single day, so hour 25 reads key 1; simulated
	 * volumes are not wrapped. A missing key gives NaN, and a stored infinite volume becomes 0
	 * through checkValue.
	 */
	private double getValue(final CarCountsLayer.CountStationData count, final Int2DoubleMap volumesMap,
	        final boolean realVolumnes, int hour) {
		if (realVolumnes && (hour > 23)) {
			// real volumes only cover one day: wrap later hours into it
			hour = hour % 24;
		}
		final double value = volumesMap.getOrDefault(hour, Double.NaN);
		if (Double.isNaN(value)) {
			return Double.NaN;
		}
		return checkValue(value);
	}

	/**
	 * Offers 24 values per station with weight 1, passing times 0, 3600, ... 82800, and stops once
	 * the listener returns false.
	 */
	@Override
	public void listValues(final NumericValueListener listener) {
		final CountStationDataIterator iter = this.layer.countStationDataIterator();
		while (iter.hasNext()) {
			final CarCountsLayer.CountStationData data = iter.next();
			for (int i = 0; i < 24; i++) {
				final double value = getValue(data, i * 3600);
				if (!listener.addValue(value, 1)) {
					return;
				}
			}
		}
	}

	private double checkValue(final double value) {
		if (Double.isInfinite(value)) {
			return 0.0;
		}
		if (Double.isNaN(value)) {
			return 0.;
		}
		return value;
	}

	/**
	 * Unlike the other failure cases, an unknown id gives 0 rather than NaN.
	 */
	@Override
	public double getValue(final Id countId, final float time) {
		final CarCountsLayer.CountStationData count = this.layer.getCountData().get(countId);
		if (count != null) {
			return getValue(count, time);
		}
		return 0;
	}


	@Override
	public boolean hasNewData(final float newTime) {
		// The float is cast to int before the division, so 7199 gives hour 1 and 7200 gives hour
		// 2; true is returned only when the hour changes.
		final int newHour = (int) newTime / 3600;
		if (newHour != this.hour) {
			this.hour = newHour;
			return true;
		}
		return false;
	}


	@Override
	public String getName() {
		if (this.overallData) {
			return dailyGehValue;
		}
		return hourlyGehValue;
	}


	/**
	 * Colour anchors are GEH 5, 7.5 and 10, with a separate entry for NaN; the width mapping below
	 * goes from 1 at 0 to 2 at 4000.
	 */
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		final NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(5.0,
		        ColorUtils.color2int(0, 255, 0, 255));
		ramp.addColor(7.5,
		        ColorUtils.color2int(255, 255, 0, 255));
		ramp.addColor(10.0,
		        ColorUtils.color2int(255, 0, 0, 255));
		ramp.addColor(Double.NaN,
		        ColorUtils.color2int(128, 128, 128, 255));
		return ramp;
	}

	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		final NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0.0, 1.0f);
		map.addMapping(4000.0, 2.0f);
		return map;
	}

	@Override
	public void remove() {
		// no resources to clean up
	}
}
