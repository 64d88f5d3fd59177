package com.welrania.via;

/**
 * Some features can be hidden with that switches, that can then be turned on
 * with "-Dvia:useLegend" or "-Dvia:advancedSettings".
 * 
 */
public final class FeatureSwitches {

	/**
	 * The legend is on unless the property is set, and advanced settings are off unless it is set.
	 * A set value other than "true" (case ignored) turns either switch off.
	 */
	private FeatureSwitches() {}

	/** Enable/disable the use of the Legend. */
	public static final boolean useLegend = System
			.getProperty("via:useLegend") == null ? true : Boolean
			.getBoolean("via:useLegend");

	/** Enable/Disable the use of the advanced settings. */
	public static final boolean advancedSettings = System
			.getProperty("via:advancedSettings") == null ? false : Boolean
			.getBoolean("via:advancedSettings");

    /** Define the renderer which is used. */
    public static final Renderer renderer = Renderer.JAVA2D;
    /**
     * JAVA2D is the only constant, and the renderer field above is fixed to it.
     */
    public static enum Renderer {
        JAVA2D
    }

}
