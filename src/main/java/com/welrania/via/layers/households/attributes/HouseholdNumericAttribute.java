/*
 * Exposes a named household attribute as a numeric attribute, with each stored value converted to
 * a double through DoubleUtils.asDouble. getValue converts the value of one household looked up by
 * id. listValues converts the value of every household in the dataset and passes it to a listener
 * with weight 1, stopping as soon as the listener returns false. Values do not depend on time, and
 * the attribute reports itself as not removable on its own.
 */
package com.welrania.via.layers.households.attributes;

import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class HouseholdNumericAttribute extends AbstractAttribute implements NumericAttribute {

    private final Households households;
    private final String name;

    public HouseholdNumericAttribute(AttributeFactory factory, String uuid, Households households, String name) {
        super(factory, uuid);
        this.households = households;
        this.name = name;
    }

    @Override
    public double getValue(Id id, float time) {
        Household hh = this.households.getHousehold(id);
        Object objValue = hh.attributes().getAttribute(name);
        // The raw value can be of any type; turning it into a number is left entirely to
        // DoubleUtils.asDouble.
        return DoubleUtils.asDouble(objValue);
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping defaultMapping = new NumericColorMapping();
        // The default ramp has a single color stop at value 0.
        defaultMapping.addColor(0, -6710887);
        return defaultMapping;
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping defaultMapping = new NumericFloatMapping();
        // Value 0 maps to size 1 by default.
        defaultMapping.addMapping(0, 1);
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
    public void listValues(NumericValueListener listener) {
        for (Household hh : this.households.households()) {
            // Unlike the coordinate and discrete attributes, households without the attribute are
            // not skipped here: their missing value goes through DoubleUtils.asDouble and is
            // passed on like any other value.
            if (!listener.addValue(DoubleUtils.asDouble(hh.attributes().getAttribute(name)), 1)) {
                break;
            }
        }
    }

}
