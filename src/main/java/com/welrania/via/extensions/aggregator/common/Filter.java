package com.welrania.via.extensions.aggregator.common;

import java.util.Objects;

/**
 * One condition on an attribute of the data items: a NumericOperation with its limits or a
 * TextualOperation with its text.
 */
public class Filter {
	public final String fieldName;
	/**
	 * A NumericOperation, a TextualOperation or null; null lets every item pass.
	 */
	public final Object operation;
	public final String value;
	public final double lowerLimit;
	public final double upperLimit;

	/**
	 * Limits may be NaN, as an empty field gives. A NaN limit fails every numeric comparison
	 * except NOT_EQUAL, which then always passes.
	 */
	public Filter(String fieldName, Object operation, String value, double lowerLimit, double upperLimit) {
		this.fieldName = fieldName;
		this.operation = operation;
		this.value = value;
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
	}

	/**
	 * Tests one attribute value. Numbers are compared numerically (a text is parsed, and fails
	 * the test when it is no number); any value is compared as text by a textual operation.
	 */
	public boolean matches(Object attributeValue) {
		if (operation instanceof NumericOperation) {
			double v;
			if (attributeValue instanceof Number) {
				v = ((Number) attributeValue).doubleValue();
			} else if (attributeValue != null) {
				try {
					// parseDouble trims surrounding white space, so " 3.5" passes as 3.5.
					v = Double.parseDouble(attributeValue.toString());
				} catch (NumberFormatException e) {
					return false;
				}
			} else {
				return false;
			}
			return ((NumericOperation) operation).matches(v, lowerLimit, upperLimit);
		}
		if (operation instanceof TextualOperation) {
			return ((TextualOperation) operation).matches(attributeValue == null ? null : attributeValue.toString(), value);
		}
		// A null operation, or one of any other type, lets every item pass.
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Filter)) {
			return false;
		}
		Filter o = (Filter) obj;
		// Double.compare makes NaN limits equal to each other, so two filters with empty limits
		// are equal, and hashCode agrees.
		return Objects.equals(fieldName, o.fieldName) && Objects.equals(operation, o.operation) && Objects.equals(value, o.value)
				&& Double.compare(lowerLimit, o.lowerLimit) == 0 && Double.compare(upperLimit, o.upperLimit) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fieldName, operation, value, lowerLimit, upperLimit);
	}
}
