/*
 * Builds a text label for a shape at a given time. For each label part in order, it joins the
 * part's prefix, the value of its named attribute and its postfix. Attributes are looked up by
 * name only once, when the provider is built.
 */
package com.welrania.via.extensions.shapeFile.layer;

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

	public ShapeLabelProvider(LabelGroup group,
			AttributesManager<? extends ShapeAttribute> attributes) {
		this.attributes = attributes;
		this.parts = group.parts;
		// labelAttributes[i] belongs to parts.get(i). Because parts is the group's own list, both
		// must keep the same length.
		this.labelAttributes = new ShapeAttribute[parts.size()];

		int i = 0;
		for (LabelPart part : parts) {
			labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			i++;
		}
	}

	public String get(Shape shp, float time) {
		// Twenty characters per part is only an initial capacity; the builder grows as needed.
		StringBuilder label = new StringBuilder(20 * labelAttributes.length);

		for (int i = 0; i < labelAttributes.length; i++) {
			Attribute attr = labelAttributes[i];
			LabelPart part = parts.get(i);

			if (part.prefix != null) {
				label.append(part.prefix);
			}

			// Numbers are formatted through DoubleUtils.format. An attribute that is neither
			// numeric nor discrete, or a null entry, adds nothing, which leaves just the prefix
			// and postfix.
			if (attr instanceof NumericShapeAttribute) {
				label.append(DoubleUtils.format(((NumericShapeAttribute) attr).getValue(shp, time)));
			}
			if (attr instanceof DiscreteShapeAttribute) {
				label.append(((DiscreteShapeAttribute) attr).getValue(shp, time));
			}

			if (part.postfix != null) {
				label.append(part.postfix);
			}
		}

		return label.toString();
	}

}
