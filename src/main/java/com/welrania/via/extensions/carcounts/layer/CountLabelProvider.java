/*
 * Builds a count station's label by concatenating, for each configured label part in order, its
 * prefix, the attribute's value at the given time and its postfix. Attributes are looked up by
 * name once in the constructor into an array parallel to the parts list.
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.carcounts.layer.attributes.DiscreteCountAttribute;
import com.welrania.via.extensions.carcounts.layer.attributes.NumericCountAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

/**
 * Support for multi-part count labels.
 */
public class CountLabelProvider {

	AttributesManager<?> attributes;
	List<LabelPart> parts;
	Attribute[] labelAttributes;

	/**
	 * Constructor.
	 */
	public CountLabelProvider(LabelGroup group, AttributesManager<?> attributes) {
		this.attributes = attributes;
		parts = group.parts;
		// labelAttributes[i] belongs to parts.get(i), and get relies on this pairing.
		labelAttributes = new Attribute[parts.size()];

		int i = 0;
		for (LabelPart part : parts) {
			labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			i++;
		}
	}

	/**
	 * Get label.
	 *
	 * @param count Count station data.
	 * @param time Time.
	 *
	 * @return Label.
	 */
	public String get(CarCountsLayer.CountStationData count, float time) {
		// The initial capacity is only a sizing hint of 20 characters per part.
		StringBuilder label = new StringBuilder(20 * labelAttributes.length);

		for (int i=0; i<labelAttributes.length; ++i) {
			Attribute attr = labelAttributes[i];
			LabelPart part = parts.get(i);

			if (part.prefix != null) {
				label.append(part.prefix);
			}
			// Numeric values pass through DoubleUtils.format. An attribute of neither kind,
			// including null, adds no value text, but its prefix and postfix still appear.
			if (attr instanceof NumericCountAttribute) {
				label.append(DoubleUtils.format(((NumericCountAttribute)attr).getValue(count, time)));
			}
			if (attr instanceof DiscreteCountAttribute) {
				label.append(((DiscreteCountAttribute)attr).getValue(count, time));
			}
			if (part.postfix != null) {
				label.append(part.postfix);
			}
		}

		// With no parts, the result is an empty string.
		return label.toString();
	}

}
