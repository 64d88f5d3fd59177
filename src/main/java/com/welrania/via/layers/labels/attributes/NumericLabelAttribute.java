/*
 * Numeric label attribute that can also read its value directly from a Label.
 */
package com.welrania.via.layers.labels.attributes;

import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.layers.labels.data.Label;

public interface NumericLabelAttribute extends LabelAttribute, NumericAttribute {
    double getValue(Label label);
}
