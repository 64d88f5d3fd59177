package com.welrania.mistam.emissions;

/**
 * The pollutants named in emission events. The constant names are stored in saved layer data, so
 * they must not be renamed.
 */
public enum Pollutant {
	/**
	 * Saved data refers to the constant names; the text is only for display.
	 */
	CO("CO"),
	CO2_TOTAL("CO2 (total)"),
	FC("Fuel consumption"),
	HC("HC"),
	NMHC("NMHC"),
	NOX("NOx"),
	NO2("NO2"),
	PM("PM"),
	SO2("SO2");

	private final String text;

	private Pollutant(final String text) {
		this.text = text;
	}

	/**
	 * The name shown to the user.
	 */
	public String getText() {
		return this.text;
	}
}
