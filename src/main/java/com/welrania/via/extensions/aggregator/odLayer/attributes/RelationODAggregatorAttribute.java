package com.welrania.via.extensions.aggregator.odLayer.attributes;

/**
 * An OD attribute offered among the relation attributes: the value of each relation. It shares
 * the name and the data of its parent.
 */
public class RelationODAggregatorAttribute extends ODAggregatorAttribute implements RelationAggregatorAttribute {
	private final ODAggregatorAttribute parent;

	RelationODAggregatorAttribute(ODAggregatorAttribute parent) {
		super(parent);
		this.parent = parent;
	}

	public ODAggregatorAttribute getParent() {
		return parent;
	}

	/**
	 * The name is read from the parent on every call, so it always matches the parent's current
	 * name.
	 */
	@Override
	public String getName() {
		return parent.getName();
	}

	/**
	 * UNKNOWN makes drawing read this attribute at the origin zone of a relation.
	 */
	@Override
	public RelationAttributeType getRelationAttributeType() {
		return RelationAttributeType.UNKNOWN;
	}
}
