/*
 * Exposes link volumes relative to link capacity as a numeric link attribute. Each value is the
 * link's volume for the current time bin, times a user-set multiplicator, divided by the capacity
 * the network layer gives that link. The attribute shares the LinkVolumesData with other users,
 * registering on construction and unregistering in remove. hasNewData suppresses redraws while
 * neither bin nor multiplicator changes, and listValues walks every link at each bin step.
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
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.util.Map;

public class RelativeLinkVolumesAttribute extends AbstractAttribute implements NumericLinkAttribute, DynamicLinkVolumeAttribute {

    private final NetworkLayer layer;
    private final LinkVolumesData volumes;
    /**
     * Their starting values of -1 make the first hasNewData call report new data unless the
     * current slot and factor are both exactly -1.
     */
    private int lastTimeSlot = -1;
    private double factor = 1.0;
    private double lastFactor = -1.0;
    private TimeBinSize timeBinSize = TimeBinSize.MINUTES_30;
    private String identifier;

    public RelativeLinkVolumesAttribute(AttributeFactory factory, String uuid, NetworkLayer layer, LinkVolumesData volumes, String identifier) {
        super(factory, uuid);
        this.layer   = layer;
        this.volumes = volumes;
        this.volumes.addUser(this);
        // Same suffix rule as the absolute attribute: null or empty gives no suffix, and anything
        // else gets exactly one leading space.
        this.identifier = identifier == null  ||  identifier.isEmpty() ? "" : (identifier.startsWith(" ") ? identifier : (" " + identifier));
    }

    @Override
    public boolean hasNewData(float newTime) {
        // The slot is computed with the current bin size, so changing the bin size alone can
        // change the slot and force a refresh.
        final int timeSlot = volumes.getTimeSlotIndex(newTime, timeBinSize.binSize);
        if (timeSlot == lastTimeSlot  &&  factor == lastFactor)
            return false; // time slot or factor did not change --> no need to update the GUI
        lastTimeSlot  = timeSlot;
        lastFactor    = factor;
        return true;
    }

    @Override
    public String getName()   { return "Volumes (relative)" + identifier; }
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public double getValue(Link link, float time) {
        // E.g. volume 900 with multiplicator 1 on a link of capacity 1800 gives 0.5; a capacity of
        // 0 yields infinity or NaN under double division.
        double v = volumes.getVolume(link.getId(), timeBinSize, time) * factor;
        return v / link.getCapacity();
    }
    @Override
    public double getValue(Id id, float time) {
        // A link id unknown to the layer has no capacity, so it yields NaN.
        Link link = this.layer.getLink(id);
        if (link == null) {
            return Double.NaN;
        }
        return this.getValue(link, time);
    }
    @Override
    public LinkVolumesData getData() {
        return volumes;
    }

    @Override
    public void listValues(NumericValueListener listener) {
        float minTime = (float) volumes.getMinTime();
        float maxTime = (float) volumes.getMaxTime();
        for (Map.Entry<Id, SparseDoubleArray> e : volumes.volumes.entrySet()) {
            Id linkId = e.getKey();
            // Values for ids the layer lacks arrive as NaN and are still passed to the listener; a
            // false return stops the walk.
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
        // Stops at 0.1, 0.5 and 0.9 of capacity run from red through yellow to green in ARGB,
        // matching the widths 1, 2 and 4 in the default float mapping.
        ramp.addColor(0.1f, 0xffff0000);
        ramp.addColor(0.5, 0xffffff00);
        ramp.addColor(0.9f, 0xff00ff00);
        return ramp;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(0.1, 1.0f);
        map.addMapping(0.5, 2.0f);
        map.addMapping(0.9, 4.0f);
        return map;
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
