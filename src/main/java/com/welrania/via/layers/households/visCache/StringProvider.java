/*
 * Turns one named attribute of a point into display text. The attribute is looked up once at
 * construction and kept as numeric, discrete, or both, depending on its type. Numeric values are
 * formatted through DoubleUtils and discrete values are returned as they are.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.AttributeGroup;

public class StringProvider {

    private final NumericAttribute numericAttribute;
    private final DiscreteAttribute discreteAttribute;

    public StringProvider(AttributeGroup props, AttributesManager<? extends Attribute> values) {
        NumericAttribute numericAttribute = null;
        DiscreteAttribute discreteAttribute = null;
        Attribute attribute = values.getAttributeByName(props.attributeName);
        if (attribute instanceof NumericAttribute) {
            numericAttribute = (NumericAttribute) attribute;
        }
        if (attribute instanceof DiscreteAttribute) {
            discreteAttribute = (DiscreteAttribute) attribute;
        }
        this.numericAttribute = numericAttribute;
        this.discreteAttribute = discreteAttribute;
    }

    /**
     * The numeric check comes first, so an attribute that is both numeric and discrete yields the
     * formatted number. An empty string is returned when the name matched neither kind.
     */
    public String get(VisPoint pt, float time) {
        if (numericAttribute != null) {
            double value = numericAttribute.getValue(pt.id, time);
            return DoubleUtils.format(value);
        }
        if (discreteAttribute != null) {
            return discreteAttribute.getValue(pt.id, time);
        }
        
        return "";
    }
}
