/*
 * Computes a per-station count volume for display: measured volumes, simulated volumes scaled by
 * the layer's display scale factor, or their ratio. Each is either summed over all stored hours or
 * read for the hour containing the given time. The public getValue overloads resolve a station and
 * pick the volume map by type, the private getValue extracts a total or an hourly entry, and
 * checkValue turns NaN and infinite entries into 0. In hourly mode hasNewData reports hour changes
 * so callers know when to query again, and listValues samples 24 hourly values per station.
 */
package com.welrania.via.extensions.carcounts.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer.CountStationData;
import com.welrania.via.extensions.carcounts.layer.CountStationDataIterator;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.ints.Int2DoubleMap;

public class CountVolumeAttribute extends AbstractAttribute implements NumericCountAttribute {

    /**
     * Selects which volumes getValue returns: measured, simulated times the scale factor, or
     * simulated divided by measured.
     */
    public enum CountVolumeType {
        absoluteRealValue, absoluteSimValue, relativeSimToRealValue
    }

    /**
     * Display names returned by getName, one per combination of type and overallData.
     */
    public static final String dailyRealVolumes = "Daily Real Volumes";
    public static final String hourlyRealVolumes = "Hourly Real Volumes";
    public static final String dailySimulationVolumes = "Daily Simulation Volumes";
    public static final String hourlySimulationVolumes = "Hourly Simulation Volumes";
    public static final String dailyRelativeVolumes = "Daily Relative Volumes";
    public static final String hourlyRelativeVolumes = "Hourly Relative Volumes";

    private final CarCountsLayer layer;
    private final CountVolumeType type;
    /**
     * True sums every stored hour per station; false reads only the hour containing the queried
     * time.
     */
    private final boolean overallData;

    /**
     * Hour last reported by hasNewData; it starts at 0.
     */
    private int lastHour;

    public CountVolumeAttribute(
                    AttributeFactory factory,
                    String uuid,
                    CarCountsLayer layer,
                    CountVolumeType type,
                    boolean overallData)
    {
        super(factory, uuid);
        this.layer = layer;
        this.type = type;
        this.overallData = overallData;
    }

    @Override
    public double getValue(CountStationData count, float time)
    {
        if (type == CountVolumeType.absoluteRealValue)
        {
            // Real volumes are passed with the wrap flag set, so hours past 23 map back into a
            // single day.
            return getValue(count, count.realVolumes, true, time);
        }
        else if (type == CountVolumeType.absoluteSimValue)
        {
            return getValue(count, count.simVolumes, false, time)
                            * layer.getCarCountsDisplaySettingsData().getScaleFactor(); // scale factor
        }
        else if (type == CountVolumeType.relativeSimToRealValue)
        {
            // Both volumes go through the same hour lookup; e.g. real 1000, simulated 450 and
            // scale factor 2 give 900 / 1000 = 0.9.
            double realVolume = getValue(count, count.realVolumes, true, time);
            double simVolume = getValue(count, count.simVolumes, false, time)
                            * layer.getCarCountsDisplaySettingsData().getScaleFactor(); // scale
                                                                                        // factor
            return simVolume / realVolume;
        }
        // A null type returns 0 here, while getName throws for it.
        return 0.;
    }

    private double getValue(CountStationData count, Int2DoubleMap volumesMap, boolean realVolumnes, float time)
    {
        // Overall mode ignores time and the wrap flag and adds up every entry in the map; e.g.
        // entries 100, NaN and 250 sum to 350 because checkValue counts NaN as 0.
        if(overallData)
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
            // The cast applies to time before the division, so this is whole hours, truncated;
            // e.g. 30000 s gives hour 8.
            int h = (int)time / 3600;

            // Only real volumes wrap: 90000 s gives hour 25, which becomes 1 here, while simulated
            // volumes are looked up at 25 as is.
            if (realVolumnes && h > 23)
            {
                h %= 24;
            }

            // A missing hour is read as NaN so it can be told apart from a stored value and
            // reported as 0.
            double value = volumesMap.getOrDefault(h, Double.NaN);

            if (Double.isNaN(value))
                return 0.;

            return checkValue(value);
        }
    }

    /**
     * Maps NaN and infinite entries to 0, so one such entry adds nothing to a sum and shows as 0
     * alone.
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
    public double getValue(Id countId, float time)
    {
        // Stations unknown to the layer give 0 rather than an exception.
        CountStationData count = layer.getCountData().get(countId);
        if (count != null)
        {
            return getValue(count, time);
        }

        return 0.;
    }

    @Override
    public boolean hasNewData(float newTime)
    {
        // Overall values do not depend on time, so a time change never needs a refresh.
        if (overallData)
        {
            return false;
        }
        else
        {
            // otherwise check hour
            int newHour = (int)newTime / 3600;
            // Updates lastHour as a side effect, so only the first call in a new hour returns
            // true; a first call within hour 0 matches the initial lastHour and returns false.
            if (newHour != lastHour)
            {
                lastHour = newHour;
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName()
    {
        if (type == CountVolumeType.absoluteRealValue)
        {
            if (overallData)
            {
                return dailyRealVolumes;
            }
            else
            {
                return hourlyRealVolumes;
            }
        }
        else if (type == CountVolumeType.absoluteSimValue)
        {
            if (overallData)
            {
                return dailySimulationVolumes;
            }
            else
            {
                return hourlySimulationVolumes;
            }
        }
        else if (type == CountVolumeType.relativeSimToRealValue)
        {
            if (overallData)
            {
                return dailyRelativeVolumes;
            }
            else
            {
                return hourlyRelativeVolumes;
            }
        }
        else
        {
            // Reached only when type is null, since every enum constant is handled above.
            throw new RuntimeException("This should never happen!");
        }
    }

    @Override
    public void listValues(NumericValueListener listener)
    {
        final CountStationDataIterator iter = layer.countStationDataIterator();
        while (iter.hasNext())
        {
            CountStationData data = iter.next();
            // Samples hours 0 to 23 by passing i * 3600 seconds; in overall mode all 24 samples
            // are the same sum. A false return from the listener stops listing for all remaining
            // stations too.
            for (int i = 0; i < 24; ++i)
            {
                double value = getValue(data, i * 3600);
                if (!listener.addValue(value, 1.))
                    return;
            }
        }
    }

    @Override
    public NumericColorMapping getDefaultColorRamp()
    {
        // Both absolute types share one ramp with stops every 1000 from 1000 to 4000.
        if (type == CountVolumeType.absoluteRealValue || type == CountVolumeType.absoluteSimValue)
        {
            final NumericColorMapping ramp = new NumericColorMapping();
            ramp.addColor(1000.0, 0xFFFF0000);
            ramp.addColor(2000.0, 0xFFFFFF00);
            ramp.addColor(3000.0, 0xFF00FF00);
            ramp.addColor(4000.0, 0xFF0000FF);
            return ramp;
        }
        else if (type == CountVolumeType.relativeSimToRealValue)
        {
            // The ratio ramp is symmetric about 1.00: 0.50 and 2.00 share a color, as do 0.75 and
            // 1.50.
            final NumericColorMapping ramp = new NumericColorMapping();
            ramp.addColor(0.50, ColorUtils.color2int(0xFF, 0x00, 0x00, 0xFF));
            ramp.addColor(0.75, ColorUtils.color2int(0xFF, 0xFF, 0x00, 0xFF));
            ramp.addColor(1.00, ColorUtils.color2int(0x00, 0xFF, 0x00, 0xFF));
            ramp.addColor(1.50, ColorUtils.color2int(0xFF, 0xFF, 0x00, 0xFF));
            ramp.addColor(2.00, ColorUtils.color2int(0xFF, 0x00, 0x00, 0xFF));
            return ramp;
        }
        else
        {
            return null;
        }
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping()
    {
        // The same stops at 0 and 4000 are used for every type, including the ratio type.
        final NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(0., 1f);
        map.addMapping(4000., 2f);
        return map;

    }

    @Override
    public void remove()
    {
        // nothing here
    }

}
