/*
 * Holds one double per Id for a numeric attribute. updateData fills the map wholesale, and
 * getValue or listValues read from it. The class also supplies a default color ramp and float
 * mapping for display.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.awt.Color;

abstract class AbstractNumericTransitAnalysisAttribute extends AbstractTransitAnalysisAttribute implements NumericAttribute{

    private final TObjectDoubleMap<Id> data = new TObjectDoubleHashMap<Id>();

    public AbstractNumericTransitAnalysisAttribute(AttributeFactory factory,
            String uuid, String name) {
        super(factory, uuid, name);
    }

    /**
     * Clears and refills this object's own map, so the caller's map is copied rather than shared.
     */
    public void updateData(TObjectDoubleMap<Id> data) {
        this.data.clear();
        this.data.putAll(data);
    }

    @Override
    public void listValues(NumericValueListener listener) {
        TObjectDoubleIterator<Id> iter =  data.iterator();
        while (iter.hasNext()){
            iter.advance();
            // Each id's value is reported with weight 1.0 until the listener returns false.
            if (! listener.addValue(iter.value(), 1.0)) {
                return;
            }
        }
    }

    /**
     * Ignores time; an id missing from the map yields its no-entry value, 0.0 for a Trove map
     * built with the default constructor.
     */
    public double getValue(Id id, float time) {
        return data.get(id);
    }

    /**
     * The ramp has stops at 0, 1, 500 and 5000, with blue at 500 and red at 5000.
     */
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping colorRamp = new NumericColorMapping();
        colorRamp.addColor(0, 0xFFFFFF);
        colorRamp.addColor(1, 0xFFFFFFFF);
        colorRamp.addColor(500, Color.BLUE.getRGB());
        colorRamp.addColor(5000, Color.RED.getRGB());
        return colorRamp;
    }

    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping map = new NumericFloatMapping();
        map.addMapping(0, 1);
        return map;
    }

}
