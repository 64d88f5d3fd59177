package com.welrania.via.utils;

import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;

/**
 * Helpers around the model that several layers and readers share.
 */
public final class ViaUtils {

	private ViaUtils() {
	}

	/**
	 * The known coordinate reference system with the given description (its code such as
	 * "EPSG:4326", or its WKT; case ignored), or, when none is known, a new one added to the known
	 * ones of the preferences under the given name (or, without a name, under its description).
	 */
	public static Preferences.KnownCrs findOrCreateCrs(final ViaModel model, final String name, final String description) {
		final Preferences prefs = model.getPreferences();
		for (final Preferences.KnownCrs crs : prefs.getAllKnownCrs()) {
			// Known systems without a description are skipped. A null description matches none of
			// them, so it always leads to adding a new one.
			if (crs.getDescription() != null && crs.getDescription().equalsIgnoreCase(description)) {
				return crs;
			}
		}
		// Without a name the description is used, so a new entry always gets a name.
		return prefs.addCrsToKnown(name != null ? name : description, description);
	}
}
