/*
 * Attribute for labels whose display name can be changed after creation.
 */
package com.welrania.via.layers.labels.attributes;

import com.welrania.via.data.attributes.Attribute;

public interface LabelAttribute extends Attribute {
    void setName(String name);
}
