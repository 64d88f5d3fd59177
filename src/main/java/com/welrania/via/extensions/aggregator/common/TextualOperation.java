package com.welrania.via.extensions.aggregator.common;

/**
 * Comparison of a textual attribute value with a given text.
 */
public enum TextualOperation {
	EQUALS("equals"), NOT_EQUALS("does not equal"), CONTAINS("contains"), STARTS_WITH("starts with"), ENDS_WITH("ends with");

	private final String text;

	TextualOperation(String text) {
		this.text = text;
	}

	/**
	 * True when value passes the comparison with the reference text; a null value never matches.
	 */
	public boolean matches(String value, String reference) {
		if (value == null) {
			return false;
		}
		// A null reference counts as empty text. EQUALS then passes only empty values, NOT_EQUALS
		// every other one, and the others pass every value. All comparisons are case-sensitive.
		String ref = reference == null ? "" : reference;
		switch (this) {
		case EQUALS:
			return value.equals(ref);
		case NOT_EQUALS:
			return !value.equals(ref);
		case CONTAINS:
			return value.contains(ref);
		case STARTS_WITH:
			return value.startsWith(ref);
		case ENDS_WITH:
			return value.endsWith(ref);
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
