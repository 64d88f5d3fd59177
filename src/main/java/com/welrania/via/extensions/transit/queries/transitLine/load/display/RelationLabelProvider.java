/*
 * Builds a relation's label text by concatenating, for each configured label part, its prefix, the
 * part's attribute value at a given time, and its postfix. The constructor resolves each part's
 * attribute name once into an array that lines up by index with the parts list, and get walks both
 * together for each relation it is asked to label.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load.display;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DisplayRelationData;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

public class RelationLabelProvider {
    AttributesManager<?> attributes;
    List<LabelPart> parts;
    Attribute[] labelAttributes;

    /**
     * After construction, labelAttributes[i] is the attribute resolved for parts.get(i), so the
     * group's parts list must not be reordered or resized afterwards.
     */
    public RelationLabelProvider(LabelGroup group, AttributesManager<?> attributes) {
        this.attributes = attributes;
        this.parts = group.parts;
        this.labelAttributes = new Attribute[parts.size()];

        int i = 0;
        for (LabelPart part : parts) {
            labelAttributes[i++] = attributes.getAttributeByName(part.attributeName);
        }
    }

    public String get(DisplayRelationData relationData, float time) {
        StringBuilder label = new StringBuilder(20 * labelAttributes.length); // ~20 chars per attribute
        for (int i = 0; i < labelAttributes.length; i++) {
            Attribute attribute = labelAttributes[i];
            LabelPart part = parts.get(i);

            if (part.prefix != null) {
                label.append(part.prefix);
            }

            // A part whose attribute is not a numeric transit relation attribute, including one
            // whose name did not resolve, adds no value text, but its prefix and postfix are still
            // appended.
            if(attribute instanceof NumericTransitRelationAttribute relationAttribute) {
                label.append(relationAttribute.getValue(relationData.id(), time));
            }

            if (part.postfix != null) {
                label.append(part.postfix);
            }
        }
        return label.toString();
    }
}
