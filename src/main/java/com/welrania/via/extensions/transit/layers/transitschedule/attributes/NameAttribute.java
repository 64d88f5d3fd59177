/*
 * Gives each transit stop its name as a discrete value, read from the facility on every query. Id
 * queries look the facility up in the layer's schedule and take its name, and area queries reuse
 * that path with the area's id. The attribute reports itself as not stop-area aware, and listing
 * covers the names of the schedule's facilities.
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

public class NameAttribute
        extends AbstractAttribute
        implements DiscreteTransitStopAttribute,
        DiscreteTransitAreaAttribute, StopAreaAttribute {

    /**
     * Supplies the schedule for id lookups and listing.
     */
    final TransitScheduleLayer layer;

    public NameAttribute(AttributeFactory factory, String uuid, TransitScheduleLayer layer) {
        super(factory, uuid);
        this.layer = layer;
    }

    @Override
    public String getName() {
        return "Name";
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public String getValue(Id id, float time) {
        // The id must name a facility of the layer's schedule, because the lookup result goes
        // straight to the stop overload without a check.
        return getValue(this.layer.getSchedule().getFacility(id), time);
    }

    @Override
    public String getValue(TransitStopFacility stop, float time) {
        return stop.getName();
    }

    @Override
    public String getValue(StopArea area, float time) {
        // The area's id is looked up as a facility id, so a name comes back only when that id also
        // names a facility.
        return getValue(area.getId(), time);
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isStopAreaAware() {
        // Unlike the Id, departure count and line count attributes, this one declares no stop-area
        // support.
        return false;
    }

    @Override
    public void listValues(DiscreteValueListener listener) {
        for (TransitStopFacility stop : this.layer.getSchedule().getFacilities()) {
            // Each facility adds its name with count one, so a name shared by several stops is
            // added repeatedly; listing ends when the listener returns false.
            if (!listener.addValue(stop.getName(), 1)) {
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
        // Only a "*" rule is set, so all names share one default color and float value 1.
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
