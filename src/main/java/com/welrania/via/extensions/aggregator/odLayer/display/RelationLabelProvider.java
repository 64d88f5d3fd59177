/*
 * Builds the text label for one relation by concatenating, for each part of a LabelGroup, its
 * prefix, its attribute's value and its postfix. Attributes are looked up by name once in the
 * constructor and kept in an array aligned with the parts, so get() only walks that array.
 * Relation attributes read the OD value stored for the from-to zone pair. Discrete and numeric
 * zone attributes are read at the given time from the zone that AggregatorRelationDisplayVisitor
 * picks for the attribute.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.DiscreteAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.common.attributes.NumericAggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.data.AggregationZone;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.ODZoneData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationODAggregatorAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

public class RelationLabelProvider {

	/**
	 * Scratch buffer reused by every get() call; each relation value is loaded into it and then
	 * appended.
	 */
	private final ODData odData = new ODData();
	AttributesManager<?> attributes;
	List<LabelPart> parts;
	Attribute[] labelAttributes;

	public RelationLabelProvider(LabelGroup group, AttributesManager<?> attributes) {
		this.attributes = attributes;
		this.parts = group.parts;
		// Index i of labelAttributes belongs to parts.get(i); an entry matching none of the
		// instanceof tests in get(), null included, adds only that part's prefix and postfix.
		labelAttributes = new Attribute[parts.size()];

		int i = 0;
		for(LabelPart part : parts) {
			labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			i++;
		}
	}

	public String get(ODAggregatorAttribute.DisplayRelationData relationData, float time) {
		// Initial capacity is 20 characters per part, for example 60 for three parts; the builder
		// grows if a label is longer.
		StringBuilder label = new StringBuilder(20*labelAttributes.length);
		for(int i = 0; i < labelAttributes.length; i++) {
			Attribute attribute = labelAttributes[i];
			AggregationZone zone = AggregatorRelationDisplayVisitor.getAggregationZoneFromAttribute(attribute, relationData.fromZone, relationData.toZone);
			LabelPart part = parts.get(i);
			if(part.prefix != null)
				label.append(part.prefix);

			if (attribute instanceof RelationODAggregatorAttribute) {
				ODAggregatorAttribute odAggregatorAttribute = ((RelationODAggregatorAttribute)attribute).getParent();
				ODZoneData zoneData = odAggregatorAttribute.getODZoneData(relationData.fromZone.getId());
				// A destination missing from the origin's outgoing map yields -1, which is shown
				// as 0 rather than loading data.
				int index = zoneData.outgoingData.getOrDefault(relationData.toZone, -1);
				if (index < 0) {
					label.append(0);
				} else {
					odAggregatorAttribute.loadODData(index, odData);
					label.append(odData.value);
				}
			} else if (attribute instanceof DiscreteAttribute) {
				// The casts assume discrete and numeric attributes here are the aggregation-zone
				// kinds, read from the zone chosen above.
				label.append(((DiscreteAggregationZoneAttribute)attribute).getValue(zone, time));
			} else if (attribute instanceof NumericAttribute) {
				label.append(DoubleUtils.format(((NumericAggregationZoneAttribute)attribute).getValue(zone, time)));
			}
			if(part.postfix != null)
				label.append(part.postfix);
		}
		return label.toString();
	}
}
