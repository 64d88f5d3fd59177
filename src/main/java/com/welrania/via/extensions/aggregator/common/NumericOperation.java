package com.welrania.via.extensions.aggregator.common;

/**
 * Comparison of a numeric attribute value with a lower limit, or with both limits for BETWEEN.
 */
public enum NumericOperation {
	LESS("<"), LESS_OR_EQUAL("\u2264"), EQUAL("="), NOT_EQUAL("\u2260"), GREATER_OR_EQUAL("\u2265"), GREATER(">"), BETWEEN("between");

	private final String text;

	NumericOperation(String text) {
		this.text = text;
	}

	/**
	 * True when value passes the comparison; BETWEEN includes both limits.
	 */
	public boolean matches(double value, double lowerLimit, double upperLimit) {
		// Only BETWEEN reads upperLimit. It passes both limits, so 2 to 5 passes 2 and 5. A lower
		// limit above the upper one passes nothing. A NaN value fails every comparison but
		// NOT_EQUAL.
		switch (this) {
		case LESS:
			return value < lowerLimit;
		case LESS_OR_EQUAL:
			return value <= lowerLimit;
		case EQUAL:
			return value == lowerLimit;
		case NOT_EQUAL:
			return value != lowerLimit;
		case GREATER_OR_EQUAL:
			return value >= lowerLimit;
		case GREATER:
			return value > lowerLimit;
		case BETWEEN:
			return value >= lowerLimit && value <= upperLimit;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		// This text is what the operation chooser shows.
		return text;
	}
}
