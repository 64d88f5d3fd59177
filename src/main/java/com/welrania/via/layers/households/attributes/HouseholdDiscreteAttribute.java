/*
 * Exposes a named household attribute as a discrete attribute whose categories are the toString
 * forms of the stored values. getValue looks up one household by id and converts its value, while
 * listValues passes the value of every household that has the attribute to a listener, each with
 * weight 1, until the listener returns false. Values do not depend on time, and the attribute
 * reports itself as not removable on its own.
 */
package com.welrania.via.layers.households.attributes;

import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

public class HouseholdDiscreteAttribute extends AbstractAttribute implements DiscreteAttribute {

    private final Households households;
    private final String name;

    public HouseholdDiscreteAttribute(AttributeFactory factory, String uuid, Households households, String name) {
        super(factory, uuid);
        this.households = households;
        this.name = name;
    }

    @Override
    public String getValue(Id id, float time) {
        Household hh = this.households.getHousehold(id);
        Object objValue = hh.attributes().getAttribute(name);
        // A missing attribute stays null rather than becoming the text "null", so callers can tell
        // a missing value from a real one.
        return asString(objValue);
    }

    private String asString(Object o) {
        if (o == null) {
            return null;
        }
        return o.toString();
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping m = new DiscreteColorMapping();
        // The single rule under the key "*" supplies the default color for every category.
        m.addMapping("*", -6710887);
        return m;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping defaultMapping = new DiscreteFloatMapping();
        // Every category gets the same size 1 by default.
        defaultMapping.addMapping("*", 1);
        return defaultMapping;
    }

    @Override
    public String getName() {
        return this.name;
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
    public void listValues(DiscreteValueListener listener) {
        for (Household hh : this.households.households()) {
            Object o = hh.attributes().getAttribute(name);
            // Households without the attribute are skipped instead of being passed as null.
            if (o == null) {
                continue;
            }
            // Any object works as a category through toString, so the integer 3 and the string "3"
            // fall into the same category.
            if (!listener.addValue(o.toString(), 1)) {
                break;
            }
        }
    }

}
