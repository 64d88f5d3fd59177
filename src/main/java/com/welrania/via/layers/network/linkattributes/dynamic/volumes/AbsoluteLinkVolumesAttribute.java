/*
 * Exposes the volumes in a LinkVolumesData as a numeric link attribute. Each value is the link's
 * volume for the current time bin, scaled by a user-set multiplicator. The attribute registers
 * itself as a user of the shared data on construction and unregisters in remove. hasNewData lets
 * the display skip redraws while neither the bin nor the multiplicator changes, and listValues
 * feeds every link's value at each bin step to a listener.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.volumes;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.util.Map;

public class AbsoluteLinkVolumesAttribute extends AbstractAttribute implements NumericLinkAttribute, DynamicLinkVolumeAttribute {

    private final LinkVolumesData volumes;
    /**
     * lastTimeSlot and lastFactor remember what the display last showed; their starting values of
     * -1 make the first hasNewData call report new data unless the current slot and factor are
     * both exactly -1.
     */
    private int lastTimeSlot = -1;
    private double factor = 1.0;
    private double lastFactor = -1.0;
    private TimeBinSize timeBinSize = TimeBinSize.MINUTES_30;
    private String identifier;

    public AbsoluteLinkVolumesAttribute(AttributeFactory factory, String uuid, LinkVolumesData volumes, String identifier) {
        super(factory, uuid);
        this.volumes = volumes;
        this.volumes.addUser(this);
        // Normalizes the suffix for getName: null or empty gives an empty string, otherwise one
        // leading space is ensured, so "A" yields the name "Volumes (absolute) A".
        this.identifier = identifier == null  ||  identifier.isEmpty() ? "" : (identifier.startsWith(" ") ? identifier : (" " + identifier));
    }

    @Override
    public boolean hasNewData(float newTime) {
        // With a bin size of 1800, times 100 and 1700 both give slot 0, so the second call returns
        // false unless the multiplicator changed in between.
        final int timeSlot = volumes.getTimeSlotIndex(newTime, timeBinSize.binSize);
        if (timeSlot == lastTimeSlot && factor == lastFactor)
            return false; // time slot or factor did not change --> no need to update the GUI
        lastTimeSlot  = timeSlot;
        lastFactor    = factor;
        return true;
    }

    @Override
    public String getName()   { return "Volumes (absolute)" + identifier; }
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public double getValue(Link link, float time) {
        return getValue(link.getId(), time);
    }

    @Override
    public double getValue(Id id, float time) {
        // getVolume already applies the bin's hour multiplier, or sums all slots for ALL; the
        // multiplicator is applied on top.
        return volumes.getVolume(id, timeBinSize, time) * factor;
    }

    @Override
    public LinkVolumesData getData() {
        return volumes;
    }

    @Override
    public void remove() {
        this.volumes.removeUser(this);
    }

    @Override
    public float getMinTime() {
        return (float) volumes.getMinTime();
    }
    @Override
    public float getMaxTime() {
        return (float) volumes.getMaxTime();
    }

    @Override
    public void listValues(NumericValueListener listener) {
        float minTime = (float) volumes.getMinTime();
        float maxTime = (float) volumes.getMaxTime();
        for (Map.Entry<Id, SparseDoubleArray> e : volumes.volumes.entrySet()) {
            Id linkId = e.getKey();
            // Steps bin by bin from the first to the last recorded time for each link; a false
            // return from the listener ends the whole walk, not just the current link.
            for (float t = minTime; t <= maxTime; t = t + getTimeBinSize().binSize) {
                double value = getValue(linkId, t);
                if (!listener.addValue(value, 1)) {
                    return;
                }
            }
        }
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(300.0, 0xffff0000);
        ramp.addColor(2000.0, 0xffffff00);
        ramp.addColor(4000.0, 0xff00ff00);
        return ramp;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(300.0, 1.0f);
        map.addMapping(2000.0, 2.0f);
        map.addMapping(4000.0, 4.0f);
        return map;
    }

    @Override
    public void setTimeBinSize(TimeBinSize timeBinSize) {
        this.timeBinSize = timeBinSize;
    }
    @Override
    public TimeBinSize getTimeBinSize() {
        return this.timeBinSize;
    }

    @Override
    public Attribute.AttributePanel createSettingsPanel() {
        return new TimeBinSizeSettingsPanel(this);
    }
    @Override
    public double getMultiplicator() {
        return factor;
    }
    @Override
    public void setMultiplicator(double multiplicator) {
        this.factor = multiplicator;
    }
}
