/*
 * Text-valued label attribute that can also read its value directly from a Label.
 */
package com.welrania.via.layers.labels.attributes;

import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.layers.labels.data.Label;

public interface DiscreteLabelAttribute extends LabelAttribute, DiscreteAttribute {
   String getValue(Label label);
}
