package com.welrania.via.extensions.aggregator.common;

import com.welrania.utils.data.DoubleUtils;

/**
 * Sorts the attribute classes of a data provider into numeric, textual and other attributes.
 */
public class AttributeHelper {

	public enum AttributeType {
		NUMERIC, TEXTUAL, UNKNOWN
	}

	/**
	 * A class that is both double-compatible and a CharSequence counts as NUMERIC, since that test
	 * comes first.
	 */
	public static AttributeType getType(Class<?> attributeClass) {
		if (attributeClass == null) {
			return AttributeType.UNKNOWN;
		}
		if (DoubleUtils.isDoubleCompatibleClass(attributeClass)) {
			return AttributeType.NUMERIC;
		}
		if (CharSequence.class.isAssignableFrom(attributeClass)) {
			return AttributeType.TEXTUAL;
		}
		return AttributeType.UNKNOWN;
	}
}
