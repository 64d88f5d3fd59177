package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.AttributedDataProvider;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;

/**
 * A data source of the OD layer: relations (origin and destination given), or points whose
 * destination coordinates are two of their attributes, optionally in another CRS.
 */
public class ODDataSettings extends AbstractDataSettings<AttributedDataProvider> {
	/**
	 * Candidates are tried in this order, so an earlier name wins even when a later one comes
	 * first among the provider's attributes.
	 */
	private static final String[] DEST_X_NAMES = {"toX", "destX", "endX", "to_x", "dest_x", "end_x", "x2"};
	private static final String[] DEST_Y_NAMES = {"toY", "destY", "endY", "to_y", "dest_y", "end_y", "y2"};

	public int destXAttributeIndex = -1;
	public int destYAttributeIndex = -1;
	public boolean convertCRS = false;
	public Preferences.KnownCrs fromCRS = null;
	public Preferences.KnownCrs toCRS = null;

	public ODDataSettings() {
	}

	public ODDataSettings(ODDataSettings other) {
		super(other);
		destXAttributeIndex = other.destXAttributeIndex;
		destYAttributeIndex = other.destYAttributeIndex;
		convertCRS = other.convertCRS;
		fromCRS = other.fromCRS;
		toCRS = other.toCRS;
	}

	/**
	 * Picks the destination attributes of a point provider by their usual names (case ignored);
	 * an index stays -1 when no name matches.
	 */
	public void guessDestinationAttributes() {
		if (provider == null) {
			return;
		}
		String[] names = provider.getAttributeNames();
		destXAttributeIndex = find(names, DEST_X_NAMES);
		destYAttributeIndex = find(names, DEST_Y_NAMES);
	}

	/**
	 * Returns the index of the first candidate found, not of the first matching attribute. For
	 * example names {"x2", "toX"} with DEST_X_NAMES give 1. An empty name array gives -1.
	 */
	private static int find(String[] names, String[] candidates) {
		for (String candidate : candidates) {
			for (int i = 0; i < names.length; i++) {
				if (candidate.equalsIgnoreCase(names[i])) {
					return i;
				}
			}
		}
		return -1;
	}
}
