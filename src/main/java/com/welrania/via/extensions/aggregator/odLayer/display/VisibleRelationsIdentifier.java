/*
 * Collects the indices of relations that pass the relation filter, acting as a quadtree visitor.
 * The constructor snapshots the filter mode, the threshold and the attribute chosen in
 * relationAttributeGroup. visit() is called for each relation and records passing indices in a
 * set, which isRelationVisible() queries afterwards, so visiting has to finish before querying. A
 * relation is skipped when no attribute is resolved, when relations are hidden, or when it starts
 * and ends in the same zone and intra-zonal relations are excluded.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.utils.data.areaquadtree.VisualAreaQuadTree;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.ODData;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

public class VisibleRelationsIdentifier extends AbstractDisplayVisitor<Attribute, RelationPainter> implements VisualAreaQuadTree.Visitor<ODAggregatorAttribute.DisplayRelationData> {

	private final ODAggregatorDisplaySettingsData displaySettingsData;
	private final ODAggregatorDisplaySettingsData.RelationFilter filter;
	private final double threshold;
	private final Attribute relationAttribute;
	/**
	 * Indices of relations that passed; entries are only ever added.
	 */
	private final TIntSet visibleRelations = new TIntHashSet();
	/**
	 * Scratch buffer overwritten by each displayRelation() call.
	 */
	private final ODData odData = new ODData();

	public VisibleRelationsIdentifier(ViaDrawer drawer, ODAggregatorLayer layer, float time) {
		super(drawer, layer, time);
		this.displaySettingsData = layer.getDisplaySettingsData();
		this.filter = displaySettingsData.relationSettings.relationFilter;
		// Threshold is read once per instance and kept as is, fractional values included.
		this.threshold = displaySettingsData.relationSettings.getThreshold();
		FloatGroup attributeGroup = displaySettingsData.relationAttributeGroup;
		// The attribute comes from the base class's float-group lookup and may be null, which
		// visit() checks before any cast.
		FloatData<Attribute> relationData = getFloatGroupData(attributeGroup);
		this.relationAttribute = relationData.attribute;
	}

	public boolean isRelationVisible(ODAggregatorAttribute.DisplayRelationData relationData) {
		return visibleRelations.contains(relationData.index);
	}

	@Override
	public void visit(ODAggregatorAttribute.DisplayRelationData relationData) {
		if (relationAttribute == null || relationData == null)
			return;

		if (!displaySettingsData.showRelation) {
			return;
		}

		// The cast assumes the chosen relation attribute is an ODAggregatorAttribute, whose OD
		// data is loaded by index.
		ODAggregatorAttribute odAttribute = (ODAggregatorAttribute)relationAttribute;
		// Zones count as the same when their ids are equal, not when the objects are identical.
		if (relationData.fromZone.getId().equals(relationData.toZone.getId())) {
			if (!displaySettingsData.relationSettings.includeIntraZonalRelations) {
				return;
			}
		}
		boolean displayRelation = displayRelation(odAttribute, relationData.index);

		if (displayRelation) {
			visibleRelations.add(relationData.index);
		}
	}

	/**
	 * Display-settings attributes take precedence; the OD attributes manager is asked only when
	 * those have no match.
	 */
	public Attribute getAttributeByName(String attributeName) {
		Attribute attribute = ((ODAggregatorLayer)layer).getDisplaySettingsData().getAttributeByName(attributeName);
		if(attribute == null)
			return ((ODAggregatorLayer)layer).getODAttributesManager().getAttributeByName(attributeName);
		return attribute;
	}

	private boolean displayRelation(ODAggregatorAttribute attribute, int index) {
		attribute.loadODData(index, odData);
		return displayRelation(odData.value);
	}

	/**
	 * Absolute and relative modes compare the same way against the threshold fixed in the
	 * constructor, bounds inclusive. With a threshold of 50, a top mode keeps 50 and drops 49, and
	 * a bottom mode keeps 50 and drops 51.
	 */
	private boolean displayRelation(double count) {
		switch(filter) {
		case ALL:
			return true;
		case TOP_RELATIONS_ABS:
			return count >= threshold;
		case TOP_RELATIONS_REL:
			return count >= threshold;
		case BOTTOM_RELATIONS_ABS:
			return count <= threshold;
		case BOTTOM_RELATIONS_REL:
			return count <= threshold;
		}
		// Reached only for a filter value with no case above, and such relations are hidden.
		return false;
	}
}
