/*
 * Builds a text label for a shape at a given time by joining, for each label part, its optional
 * prefix, the value of the attribute the part names, and its optional postfix. The constructor
 * looks up each part's attribute once and stores it at the same index as the part, so get only
 * walks both in step.
 */
package com.welrania.via.gui.setupdialog.providers;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.attributes.DiscreteShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.NumericShapeAttribute;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

public class ShapeLabelProvider {
    AttributesManager<? extends ShapeAttribute> attributes;
    List<LabelPart> parts;
    ShapeAttribute[] labelAttributes;

    public ShapeLabelProvider(LabelGroup group, AttributesManager<? extends ShapeAttribute> attributes) {
        this.attributes = attributes;
        // The group's list is referenced, not copied, so parts added or removed later would no
        // longer line up with labelAttributes.
        this.parts = group.parts;

        labelAttributes = new ShapeAttribute[parts.size()];
        int i = 0;
        for (LabelPart part : parts) {
            labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
            i++;
        }
    }

    public String get(Shape shp, float time) {
        // Initial capacity only, sized at about 20 characters per part; the builder grows if more
        // are needed.
        StringBuilder label = new StringBuilder(20 * labelAttributes.length);
        for (int i = 0; i < labelAttributes.length; i++) {
            Attribute attr = labelAttributes[i];
            LabelPart part = parts.get(i);
            if (part.prefix != null)
                label.append(part.prefix);
            // An attribute that is neither numeric nor discrete, or is null, adds no value, but
            // its prefix and postfix are still written.
            if (attr instanceof NumericShapeAttribute) {
                label.append(DoubleUtils.format(((NumericShapeAttribute) attr).getValue(shp, time)));
            }
            if (attr instanceof DiscreteShapeAttribute) {
                label.append(((DiscreteShapeAttribute) attr).getValue(shp, time));
            }
            if (part.postfix != null)
                label.append(part.postfix);
        }
        return label.toString();
    }
}
