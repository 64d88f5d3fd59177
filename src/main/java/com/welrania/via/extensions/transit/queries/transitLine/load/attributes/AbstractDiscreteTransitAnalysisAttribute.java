/*
 * Holds one string value per Id for a discrete attribute. updateData replaces the whole set,
 * getValue looks up one value, and listValues reports all values to a listener. The default
 * mappings give every value, through a single "*" entry, blue and 1.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AbstractDiscreteTransitAnalysisAttribute extends AbstractTransitAnalysisAttribute implements DiscreteAttribute{

    private final Map<Id, String> data = new HashMap<>();

    public AbstractDiscreteTransitAnalysisAttribute(AttributeFactory factory,
            String uuid, String name) {
        super(factory, uuid, name);
    }

    /**
     * Clears this object's own map and copies the entries in, so later changes to the caller's map
     * are not seen; ids left out give null in getValue.
     */
    public void updateData(Map<Id, String> data) {
        this.data.clear();
        this.data.putAll(data);
    }

    public void listValues(DiscreteValueListener listener) {
        Iterator<String> iter =  data.values().iterator();
        while (iter.hasNext()){
            // Reports one value per id with weight 1.0, so a repeated string is listed each time;
            // stops as soon as the listener returns false.
            if (! listener.addValue(iter.next(), 1.0)) {
                return;
            }
        }
    }

    /**
     * time is ignored, so an id has the same value at any time.
     */
    public String getValue(Id id, float time) {
        return data.get(id);
    }

    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping colors = new DiscreteColorMapping();
        colors.addMapping("*", Color.BLUE.getRGB());
        return colors;
    }

    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping values = new DiscreteFloatMapping();
        values.addMapping("*", 1);
        return values;
    }

}
