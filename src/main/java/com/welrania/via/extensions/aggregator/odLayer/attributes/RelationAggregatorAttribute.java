package com.welrania.via.extensions.aggregator.odLayer.attributes;

import com.welrania.via.data.attributes.Attribute;

/**
 * An attribute of the relations of the OD layer. A zone attribute is offered for relations twice,
 * read at the origin (FROM) and at the destination (TO) zone; UNKNOWN ones belong to the relation
 * itself.
 */
public interface RelationAggregatorAttribute extends Attribute {

	enum RelationAttributeType {
		FROM, TO, UNKNOWN
	}

	/**
	 * Decides at which zone of a relation the attribute is read when drawing; UNKNOWN is read at
	 * the origin zone, as FROM is.
	 */
	RelationAttributeType getRelationAttributeType();

	static String getFromAttributeName(String zoneAttributeName) {
		return zoneAttributeName + " (from)";
	}

	static String getToAttributeName(String zoneAttributeName) {
		return zoneAttributeName + " (to)";
	}

	static String getUnknownAttributeName(String zoneAttributeName) {
		return zoneAttributeName + " (relation)";
	}

	/**
	 * Any type other than FROM or TO, UNKNOWN included, gets the relation suffix. For example
	 * "Pop" with TO gives "Pop (to)" and with UNKNOWN gives "Pop (relation)".
	 */
	static String getAttributeName(String zoneAttributeName, RelationAttributeType type) {
		switch (type) {
		case FROM:
			return getFromAttributeName(zoneAttributeName);
		case TO:
			return getToAttributeName(zoneAttributeName);
		default:
			return getUnknownAttributeName(zoneAttributeName);
		}
	}
}
