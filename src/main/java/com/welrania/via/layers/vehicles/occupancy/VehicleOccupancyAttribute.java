package com.welrania.via.layers.vehicles.occupancy;

import com.welrania.utils.collections.DoubleDoubleArrayMap;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueEnumerator2;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.attributes.NumericValueListener2;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;
import java.util.Map;

/**
 * Numeric attribute that gives the number of passengers in each vehicle at a time, built from
 * collected occupancy steps.
 */
public class VehicleOccupancyAttribute extends AbstractAttribute
implements NumericAttribute, NumericValueEnumerator2 {
    public static final String ATTRIBUTE_NAME = "Vehicle Occupancy";
    
    // state
    private final VehicleOccupancyData data;
    
    VehicleOccupancyAttribute(AttributeFactory factory, String uuid,
            VehicleOccupancyData data) {
        super(factory, uuid);
        this.data = data;
    }
    
    /**
     * Always true, because all data are present once the attribute exists.
     */
    @Override
    public boolean hasNewData(float newTime) {
        // the data are all available from the start, no time-dependent loading
        return true;
    }
    
    @Override
    public String getName() {
        return ATTRIBUTE_NAME;
    }
    
    @Override
    public double getValue(Id id, float time) {
        return data.getVehicleLoad(id, time);
    }
    
    /**
     * Lists consecutive values until 24:00 for each vehicle which reported
     * at least one time-dependent occupancy value.
     * 
     * {@inheritDoc}
     */
    @Override
    public void listValues(NumericValueListener listener) {
        // Each step is reported with the occupancy before it and the time since the previous step.
        // The first step of a vehicle only sets the starting point, so time before it is not
        // listed.
        for (Map.Entry<Id, DoubleDoubleArrayMap> e : data.data.entrySet()) {
            DoubleDoubleArrayMap m = e.getValue();
            DoubleDoubleArrayMap.DoubleDoubleIterator ddi = m.iterator();
            double lastTime = Double.NaN;
            double lastOccupancy = -1.d;
            while (ddi.hasNext()) {
                ddi.next();
                double time = ddi.key();
                double occupancy = ddi.value();
                if (!Double.isNaN(lastTime)) {
                    double duration = time - lastTime;
                    // A false return from the listener stops the whole listing, across all
                    // vehicles.
                    if (!listener.addValue(lastOccupancy, duration)) {
                        return;
                    }
                }
                lastTime = time;
                lastOccupancy = occupancy;
            }
            if (!Double.isNaN(lastTime)) {
                // fill until end of day; at or past the end of day, 1 hour is added
                double duration = lastTime < 86400 ? 86400 - lastTime : 3600;
                if (!listener.addValue(lastOccupancy, duration)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Lists consecutive values for one vehicle from 00:00 until 24:00.
     * 
     * @param id The vehicle ID.
     * @param listener The listener to which values are passed.
     */
    public void listValues(Id id, NumericValueListener2 listener) {
        DoubleDoubleArrayMap m = data.data.get(id);
        if (m != null) {
            DoubleDoubleArrayMap.DoubleDoubleIterator ddi = m.iterator();
            // Starts at 00:00 with zero occupancy, so the span before the first step is listed as
            // empty.
            double lastTime = 0.d;
            double lastOccupancy = 0.d;
            while (ddi.hasNext()) {
                ddi.next();
                double time = ddi.key();
                double occupancy = ddi.value();
                double duration = time - lastTime;
                if (!listener.addValue(id, lastTime, duration, lastOccupancy)) {
                    return;
                }
                lastTime = time;
                lastOccupancy = occupancy;
            }
            // A vehicle whose only step is at time 0 gets no end-of-day fill.
            if (lastTime != 0.d) {
                // fill until end of day
                double duration = lastTime < 86400 ? 86400 - lastTime : 3600;
                if (!listener.addValue(id, lastTime, duration, lastOccupancy)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Lists values for all known vehicles using
     * {@link #listValues(Id, NumericValueListener2)}.
     */
    public void listValues(NumericValueListener2 listener) {
        for (Id id : data.data.keySet()) {
            listValues(id, listener);
        }
    }
    
    VehicleOccupancyData getData() {
        return data;
    }
    
    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping colors = new NumericColorMapping();
        colors.addColor(0.d, Color.WHITE.getRGB());
        // empty vehicles are white, occupancy from 1 to 5 goes from green to red
        colors.addColor(1.d, Color.GREEN.getRGB());
        colors.addColor(5., Color.RED.getRGB());
        return colors;
    }
    
    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping map = new NumericFloatMapping();
        // Occupancy 0 maps to 0, 1 to 1 and 5 to 4, so the width grows more slowly above one
        // passenger.
        map.addMapping(0.d, 0.f);
        map.addMapping(1.d, 1f);
        map.addMapping(5.d, 4f);
        return map;
    }
    
    @Override
    public void remove() {
        // nothing to do
    }
}
