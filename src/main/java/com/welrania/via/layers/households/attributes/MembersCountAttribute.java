/*
 * Presents the number of members in each household as a numeric attribute under a fixed name.
 * getValue returns the member count of one household looked up by id. listValues passes the count
 * of every household to a listener with weight 1 until the listener returns false. The count is
 * read directly from the household, so it does not change with time, and the attribute reports
 * itself as not removable on its own.
 */
package com.welrania.via.layers.households.attributes;

import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class MembersCountAttribute extends AbstractAttribute implements NumericAttribute {

    private static final String ATTRIBUTE_NAME = "Members Count";

    private final Households households;

    public MembersCountAttribute(AttributeFactory factory, String uuid, Households households) {
        super(factory, uuid);
        this.households = households;
    }

    @Override
    public double getValue(Id id, float time) {
        Household hh = this.households.getHousehold(id);
        // The count comes from the household object itself, not from its attribute map, so every
        // household has a value.
        return hh.membersCount();
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping rules = new NumericColorMapping();
        // The single color stop sits at 1 rather than 0, the first count a household with members
        // can have.
        rules.addColor(1, -6710887);
        return rules;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping defaultMapping = new NumericFloatMapping();
        // A count of 1 maps to size 1 by default.
        defaultMapping.addMapping(1, 1);
        return defaultMapping;
    }

    @Override
    public String getName() {
        return ATTRIBUTE_NAME;
    }

    @Override
    public boolean hasNewData(float newTime) {
        return false;
    }

    @Override
    public void remove() {
        // this is not removable on its own.
    }

    @Override
    public boolean isRemovable() {
        return false; // this is not removable on its own.
    }

    @Override
    public void listValues(NumericValueListener listener) {
        for (Household hh : this.households.households()) {
            // Every household contributes one value, and a false return from the listener ends the
            // scan early.
            if (!listener.addValue(hh.membersCount(), 1)) {
                break;
            }
        }
    }

}
