/*
 * Exposes a named entry stored in each stop facility's own attribute container as a discrete text
 * value, and the attribute's display name is that same key. Values are read from the facility on
 * every query and converted with toString. Removing the attribute deletes the key from every
 * facility of the schedule, so it changes the schedule data itself.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitSchedule;
import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class DiscreteIntegratedTransitStopAttribute
        extends AbstractAttribute
        implements DiscreteTransitStopAttribute {

    private final TransitSchedule schedule;
    private final String attributeName;

    public DiscreteIntegratedTransitStopAttribute(AttributeFactory factory, String uuid, TransitSchedule schedule, String attributeName) {
        super(factory, uuid);
        this.schedule = schedule;
        this.attributeName = attributeName;
    }

    @Override
    public String getName() {
        return this.attributeName;
    }

    @Override
    public String getValue(TransitStopFacility stop, float time) {
        Object o = stop.getAttributes().getAttribute(this.attributeName);
        // A facility without the entry yields null rather than a string.
        return o == null ? null : o.toString();
    }

    @Override
    public String getValue(Id id, float time) {
        // integrated attributes can only work with objects, not Id's
        return null;
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping mapping = new DiscreteColorMapping();
        // Only a "*" rule is set, with one color for every value.
        mapping.addMapping("*", 0xffff0000);
        return mapping;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping mapping = new DiscreteFloatMapping();
        // Likewise a single "*" rule with float value 1.
        mapping.addMapping("*", 1);
        return mapping;
    }

    @Override
    public void remove() {
        // Walks all facilities of the schedule, including those that never carried the entry.
        for (TransitStopFacility stop : schedule.getFacilities()) {
            stop.getAttributes().removeAttribute(this.attributeName);
        }
    }

    @Override
    public void listValues(DiscreteValueListener listener) {
        // Each facility with a non-null entry is reported separately, so a value shared by five
        // stops is added five times with count one. The listener's return value is ignored here,
        // so listing always covers all facilities.
        for (TransitStopFacility stop : schedule.getFacilities()) {
            Object val = stop.getAttributes().getAttribute(this.attributeName);
            if (val != null) {
                listener.addValue(val.toString(), 1);
            }
        }
    }
}
