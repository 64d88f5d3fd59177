/*
 * Exposes one axis of a coordinate stored under a named household attribute as a numeric
 * attribute, so households can be colored or sized by their x or y. Each instance is bound to one
 * attribute name and one axis. getValue looks up a single household by id, while listValues passes
 * the chosen axis of every household that has the coordinate to a listener until the listener asks
 * to stop. Values do not depend on time, and the attribute reports itself as not removable on its
 * own.
 */
package com.welrania.via.layers.households.attributes;

import com.welrania.mistam.households.Household;
import com.welrania.mistam.households.Households;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class HouseholdCoordAttribute extends AbstractAttribute implements NumericAttribute {

    private final Households households;
    private final String name;
    /**
     * Chooses which axis getValue, getName and listValues read from the stored coordinate.
     */
    private final CoordValue value;

    public enum CoordValue {
        X, Y
    }

    public HouseholdCoordAttribute(AttributeFactory factory, String uuid, Households households, String name,
            CoordValue value) {
        super(factory, uuid);
        this.households = households;
        this.name = name;
        this.value = value;
    }

    @Override
    public double getValue(Id id, float time) {
        Household hh = this.households.getHousehold(id);
        Object objCoord = hh.attributes().getAttribute(name);
        // A household without this attribute yields NaN instead of failing.
        if (objCoord == null) {
            return Double.NaN;
        }

        // The stored value must be a Coord; any other type throws ClassCastException here.
        Coord coord = (Coord) objCoord;
        if (value == CoordValue.X) {
            return coord.getX();
        } else if (value == CoordValue.Y) {
            return coord.getY();
        }

        // Reached only when value is null, since the enum has just X and Y.
        return Double.NaN;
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
        defaultMapping.addMapping(0, 1);
        return defaultMapping;
    }

    @Override
    public String getName() {
        // The axis is appended to the name, so attribute "home" with X is listed as "home.x", and
        // the two axes of one coordinate appear as separate attributes.
        if (value == CoordValue.X) {
            return name + ".x";
        } else if (value == CoordValue.Y) {
            return name + ".y";
        }
        return this + ".?";
    }

    @Override
    public boolean hasNewData(float newTime) {
        // Household attributes are read directly and never change with time, so no time step
        // reports new data.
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
            Coord coord = (Coord) hh.attributes().getAttribute(name);
            // Households lacking the coordinate are skipped, so the listener may see fewer values
            // than there are households.
            if (coord == null) {
                continue;
            }
            double v = Double.NaN;
            if (this.value == CoordValue.X) {
                v = coord.getX();
            }
            if (this.value == CoordValue.Y) {
                v = coord.getY();
            }
            // Each household counts with weight 1; a false return from the listener ends the scan
            // early.
            if (!listener.addValue(v, 1)) {
                break;
            }
        }
    }

}
