/*
 * Presents aggregated per-link data to the map as a numeric attribute, read at a chosen time bin
 * size. getValue and hasNewData both use the current bin size, and listValues samples every link
 * across the data's time range.
 */
package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import com.welrania.utils.data.Id;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

/**
 * Handles everything that has to be done with relation to the GUI.
 */
public class AggregatedVehicleAttribute implements NumericLinkAttribute {


    private final AttributeFactory factory;
    private final String uuid;
    private final String name;

    private final AggregatedData data;

    /**
     * Starts at -1 so the first hasNewData call reports new data for any time from minus one bin
     * width upward.
     */
    private int lastTimeSlot = -1;
    private TimeBinSize timeBinSize = TimeBinSize.MINUTES_30;

    public AggregatedVehicleAttribute(AttributeFactory factory, String uuid, String name, AggregatedData data) {
        this.factory = factory;
        this.uuid = uuid;
        this.name = name;
        this.data = data;
    }


    @Override public String getName() {
        return name;
    }

    @Override public String getUUID() {
        return uuid;
    }

    @Override public AttributeFactory getFactory() {
        return factory;
    }

    public Attribute.AttributePanel createSettingsPanel() {
        return new TimeBinSizeSettingsPanel(this);
    }

    AggregatedData getData() {
        return data;
    }

    @Override
    public boolean hasNewData(float newTime) {
        // Only report new data when the time slot changes.
        int timeSlot = data.getTimeSlotIndex(newTime, timeBinSize.binSize);
        if (timeSlot != lastTimeSlot) {
            lastTimeSlot = timeSlot;
            return true;
        }
        return false;
    }

    @Override public void remove() {

    }

    /**
     * Feeds each link's value at every bin step to the listener, each with weight 1.0.
     */
    public void listValues(NumericValueListener mng) {
        float minTime = data.getMinTime();
        float maxTime = data.getMaxTime();
        float delta = timeBinSize.binSize;

        // The average-value map takes precedence whenever it is set.
        Iterable<Id> ids = data.getAverageValues() == null ? data.getSimpleValues().keySet() : data.getAverageValues().keySet();

        outer:
        for (Id linkId : ids) {
            // Steps include maxTime itself, so a range of 0 to 3600 with a step of 1800 gives
            // three values per link, at 0, 1800 and 3600.
            for (float t = minTime; t <= maxTime; t+=delta) {
                // A false return from the listener stops the iteration over all links, not just
                // the current one.
                if (!mng.addValue(getValue(linkId,t),1.0)) {
                    break outer;
                }
            }
        }
    }

    @Override
    public double getValue(Link lv, float time) {
        return getValue(lv.getId(), time);
    }

    @Override
    public double getValue(Id id, float time) {
        // Uses the current bin size, so a later setTimeBinSize call changes the results of the
        // same query.
        return data.getValue(id, time, timeBinSize);
    }

    public NumericColorMapping getDefaultColorRamp() {
        // Uses opaque ARGB colours, going from red at 0 through yellow at 5 to green at 10.
        NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(0.0, 0xffff0000);
        ramp.addColor(5.0, 0xffffff00);
        ramp.addColor(10.0, 0xff00ff00);
        return ramp;
    }

    public NumericFloatMapping getDefaultFloatMapping() {
        // Maps 0, 5 and 10 to 1, 2 and 4.
        NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(0.0,1.0f);
        map.addMapping(5.0,2.0f);
        map.addMapping(10.0,4.0f);
        return map;
    }

    public void setTimeBinSize(TimeBinSize timeBinSize) {
        this.timeBinSize = timeBinSize;
    }

    public TimeBinSize getTimeBinSize() {
        return timeBinSize;
    }

    @Override
    public float getMinTime() {
        return data.getMinTime();
    }

    @Override
    public float getMaxTime() {
        return data.getMaxTime();
    }

    public double getMissingValue() {
        return data.getMissingValue();
    }
}
