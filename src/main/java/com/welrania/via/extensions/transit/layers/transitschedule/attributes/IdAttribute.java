/*
 * The value depends on the id alone, so it never changes over time and needs no lookup in the
 * schedule. Stop and area queries both hand their id to the id overload. Listing enumerates only
 * the stop facilities of the layer's schedule, even though the attribute declares itself stop-area
 * aware.
 */
package com.welrania.via.extensions.transit.layers.transitschedule.attributes;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

/**
 * Represents the id.toString() of a transit stop or stop area
 *
 */
public class IdAttribute
        extends AbstractAttribute
        implements DiscreteTransitStopAttribute,
        DiscreteTransitAreaAttribute, StopAreaAttribute {

    /**
     * Used only to enumerate facilities when listing values.
     */
    final TransitScheduleLayer layer;

    public IdAttribute(AttributeFactory factory, String uuid, TransitScheduleLayer layer) {
        super(factory, uuid);
        this.layer = layer;
    }

    @Override
    public String getName() {
        return "Id";
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public String getValue(Id id, float time) {
        // Any id gives its text form, whether or not it names an existing stop or area.
        return id.toString();
    }

    @Override
    public String getValue(TransitStopFacility stop, float time) {
        return getValue(stop.getId(), time);
    }

    @Override
    public String getValue(StopArea area, float time) {
        // Area ids are rendered exactly as stop ids are.
        return getValue(area.getId(), time);
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isStopAreaAware() {
        // Declared stop-area aware because area ids convert the same way as stop ids.
        return true;
    }

    @Override
    public void listValues(DiscreteValueListener listener) {
        for (TransitStopFacility stop : this.layer.getSchedule().getFacilities()) {
            // One entry per facility with count one; listing ends as soon as the listener returns
            // false, and area ids are never listed.
            if (!listener.addValue(stop.getId().toString(), 1)) {
                return;
            }
        }
    }

    @Override
    public void remove() {
        // nothing to remove
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping colors = new DiscreteColorMapping();
        // Only a "*" rule is set, so all ids share one default color and float value 1.
        colors.addMapping("*", 0xff0000ff);
        return colors;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping values = new DiscreteFloatMapping();
        values.addMapping("*", 1);
        return values;
    }
}
