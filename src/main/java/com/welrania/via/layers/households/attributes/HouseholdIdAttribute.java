/*
 * Presents each household's id as a discrete attribute, so households can be colored or filtered
 * by id. getValue returns the string form of the id it is given, while listValues passes the id of
 * every household in the dataset to a listener, each with weight 1, until the listener returns
 * false. The name is fixed, values do not depend on time, and the attribute reports itself as not
 * removable on its own.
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

public class HouseholdIdAttribute extends AbstractAttribute implements DiscreteAttribute {

    private static final String ATTRIBUTE_NAME = "Household Id";

    private final Households households;

    public HouseholdIdAttribute(AttributeFactory factory, String uuid, Households households) {
        super(factory, uuid);
        this.households = households;
    }

    @Override
    public String getValue(Id id, float time) {
        // The value is the id itself, so no household lookup takes place and any id yields a
        // string.
        return id.toString();
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping rules = new DiscreteColorMapping();
        // The key "*" gives every id the same default color.
        rules.addMapping("*", -6710887);
        return rules;
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping defaultMapping = new DiscreteFloatMapping();
        defaultMapping.addMapping("*", 1);
        return defaultMapping;
    }

    @Override
    public String getName() {
        // A fixed name, since the attribute does not depend on any stored household attribute.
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
    public void listValues(DiscreteValueListener listener) {
        for (Household hh : this.households.households()) {
            // Every household is listed, so each id appears once with weight 1; the scan stops as
            // soon as the listener returns false.
            if (!listener.addValue(hh.getId().toString(), 1)) {
                break;
            }
        }
    }
}
