package com.welrania.via.layers.network;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.network.Node;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;

import java.util.List;

/**
 * The NodeLabelProvider class encapsulates construction of node labels for
 * visual rendering.
 */
public class NodeLabelProvider {

	/**
	 * The attributes that will be used to provide values for labels.
	 */
	AttributesManager<?> attributes;

	/**
	 * The different parts of the labels.
	 *
	 * See {@link LabelGroup#parts}.
	 */
	List<LabelPart> parts;

	/**
	 * The label-providing node attributes, one per label part.
	 *
	 * See {@link LabelGroup#parts}.
	 */
	NodeAttribute[] labelAttributes;

	/**
	 * The attribute array is index-aligned with parts. A name that getAttributeByName cannot
	 * resolve leaves whatever it returns in that slot.
	 */
	public NodeLabelProvider(LabelGroup group, AttributesManager<? extends NodeAttribute> attributes) {
		this.attributes = attributes;
		this.parts = group.parts;
		this.labelAttributes = new NodeAttribute[parts.size()];
		int i = 0;
		for (LabelPart part : parts) {
			labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			++i;
		}
	}

	/**
	 * Get the label for a specific network node and time.
	 *
	 * The label consists of several parts, which can be configured in
	 * the node label group.
	 *
	 * Each part contributes its prefix, the attribute value read from the
	 * network node, and its postfix.
	 *
	 * Numeric attributes will be formatted using DoubleUtils.format.
	 *
	 * @param node The node for which the label is constructed.
	 * @param time The time for which the label is constructed.
	 * @return Will return the node label for node and time.
	 */
	public String get(Node node, float time) {
		// The buffer is sized at about 20 characters per part, just as a capacity hint.
		StringBuilder label = new StringBuilder(20 * labelAttributes.length);

		for (int i = 0; i < labelAttributes.length; i++) {
			Attribute attr = labelAttributes[i];
			LabelPart part = parts.get(i);

			if (part.prefix != null) {
				label.append(part.prefix);
			}

			// If the attribute is neither numeric nor discrete, including null, only the prefix
			// and postfix are added.
			if (attr instanceof NumericNodeAttribute) {
				label.append(DoubleUtils.format(((NumericNodeAttribute) attr).getValue(node, time)));
			}

			if (attr instanceof DiscreteNodeAttribute) {
				label.append(((DiscreteNodeAttribute) attr).getValue(node, time));
			}

			if (part.postfix != null) {
				label.append(part.postfix);
			}
		}

		// This is never null. With no parts, the result is an empty string.
		return label.toString();
	}

	/**
	 * Returns if there's new data available at the given time.
	 * @param time The time for which to check if there's new data.
	 * @return Will return true if at the given time there is new data. Otherwise
	 *         false.
	 */
	public boolean hasNewData(float time) {
		// Every entry is dereferenced here, so an unresolved attribute slot that holds null throws
		// an exception.
		for (NodeAttribute attr : labelAttributes) {
			if (attr.hasNewData(time)) {
				return true;
			}
		}

		return false;
	}
}
