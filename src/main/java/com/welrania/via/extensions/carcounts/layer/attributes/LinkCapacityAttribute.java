/*
 * Divides a station's measured volumes by the capacity of the network link the station refers to,
 * either as the highest hourly ratio of the day or as the ratio for one hour. In hourly mode the
 * hour comes from the hour field, which hasNewData sets from the time it is given, not from the
 * time passed to getValue. Stations without a network layer or without a matching link yield NaN,
 * stations missing from the layer yield 0, and the default ramp and float mapping both place stops
 * at ratios 0, 0.75 and 1.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer.CountStationData;
import com.welrania.via.layers.network.Link;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

public class LinkCapacityAttribute extends AbstractAttribute implements NumericCountAttribute {

    public static final String dailyVolumes = "Max. Daily Real Volumes / Link Capacity";
    public static final String hourlyVolumes = "Hourly Real Volumes / Link Capacity";

    private final CarCountsLayer layer;
    /**
     * True gives the day's peak hourly ratio; false gives the ratio for the stored hour.
     */
    private final boolean maxDailyData;

    /**
     * Hour last seen by hasNewData and read by the hourly lookup; it starts at 0.
     */
    private int hour;

    public LinkCapacityAttribute(AttributeFactory factory,
                        String uuid,
                        CarCountsLayer layer,
                        boolean maxDailyData)
    {
        super(factory, uuid);
        this.layer = layer;
        this.maxDailyData = maxDailyData;
    }

    @Override
    public double getValue(CountStationData count, float time)
    {
        // NaN here, unlike the 0 for an unknown station, marks a station whose link cannot be
        // resolved.
        if (layer.getNetworkLayer() != null)
        {
            Link link = layer.getNetworkLayer().getLink(count.linkId);
            if (link != null)
            {

                double utilization = 0.;

                // Utilization starts at 0 and keeps the largest hourly ratio; e.g. volumes 1800
                // and 2400 on a link of capacity 2000 give max(0.9, 1.2) = 1.2.
                if (maxDailyData)
                {
                    ObjectIterator<Int2DoubleMap.Entry> iterator = count.realVolumes.int2DoubleEntrySet().iterator();
                    while (iterator.hasNext())
                    {
                        Int2DoubleMap.Entry entry = iterator.next();
                        double value = checkValue(entry.getDoubleValue());
                        utilization = Math.max(utilization, value / link.getCapacity());
                    }
                }
                else
                {
                    // Uses the hourly branch of the helper, so the result is the stored hour's
                    // volume over capacity, or 0 if that hour has no entry.
                    utilization = getValue(count, count.realVolumes, true) / link.getCapacity();
                }
                return utilization;
            }
        }
        return Double.NaN;
    }

    private double getValue(CountStationData count, Int2DoubleMap volumesMap, boolean realVolumnes)
    {
        if (maxDailyData)
        {
            // for overall/several hours it is possible to gather all values and return the sum
            double sum = 0.;
            DoubleIterator iterator = volumesMap.values().iterator();
            while (iterator.hasNext())
            {
                double value = iterator.next();
                sum += checkValue(value);
            }
            return sum;
        }
        else
        {
            // The time argument plays no part here; the hour is the one last stored by hasNewData.
            int h = hour;

            // Real volumes wrap past 23, so a stored hour of 25 reads the entry for hour 1.
            if (realVolumnes && hour > 23)
            {
                h = hour % 24;
            }

            double value = volumesMap.getOrDefault(h, Double.NaN);

            if (Double.isNaN(value))
                return 0.;

            return checkValue(value);
        }
    }

    /**
     * NaN and infinite volumes count as 0.
     */
    private double checkValue(double value)
    {
        if (Double.isInfinite(value))
            return 0.;

        if (Double.isNaN(value))
            return 0.;

        return value;
    }

    @Override
    public double getValue(Id linkId, float time)
    {
        // The id is looked up in the layer's count data map; an unknown id gives 0.
        CountStationData count = layer.getCountData().get(linkId);
        if (count != null)
        {
            return getValue(count, time);
        }

        return 0.;
    }

    @Override
    public boolean hasNewData(float newTime)
    {
        if (maxDailyData)
        {
            return false;
        }
        else
        {
            // otherwise check hour
            int newHour = (int)newTime / 3600;
            // Stores the new hour so that later hourly lookups read it; only the first call in
            // each new hour returns true.
            if (newHour != hour)
            {
                hour = newHour;
                return true;
            }
            return false;
        }
    }

    @Override
    public String getName()
    {
        if (maxDailyData)
        {
            return dailyVolumes;
        }
        else
        {
            return hourlyVolumes;
        }
    }

    @Override
    public void listValues(NumericValueListener listener)
    {
        for (CountStationData data : layer.getCountData().values())
        {
            for (int i = 0; i < 24; ++i)
            {
                // Passes i * 3600 for hours 0 to 23 and stops for all stations once the listener
                // returns false.
                if (!listener.addValue(getValue(data, i * 3600), 1.))
                    return;
            }
        }
    }

    @Override
    public NumericColorMapping getDefaultColorRamp()
    {

        // Stops at 0, 0.75 and 1.0, the same ratios as the float mapping's breakpoints.
        final NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(0.00, ColorUtils.color2int(0x00, 0xFF, 0x00, 0xFF));
        ramp.addColor(0.75, ColorUtils.color2int(0xFF, 0xFF, 0x00, 0xFF));
        ramp.addColor(1.00, ColorUtils.color2int(0xFF, 0x00, 0x00, 0xFF));
        return ramp;
    }

    @Override
    public void remove()
    {
        // nothing here
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping()
    {
        // Values 1, 2 and 3 at ratios 0, 0.75 and 1.
        final NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(0., 1f);
        map.addMapping(.75, 2f);
        map.addMapping(1., 3f);
        return map;

    }
}
