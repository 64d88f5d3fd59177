package com.welrania.via.extensions.rasterimage.georeference;

import org.geotools.referencing.operation.builder.MappedPosition;

/**
 * One assignment of an image point (the source) to a model coordinate (the target), with its name
 * and whether it takes part in fitting the transformation; a row of the {@link MappedPositionsPanel}.
 */
class MappedPositionData {

	/**
	 * name and isActive are changed directly by the panel's table model.
	 */
	String name;
	boolean isActive;
	/**
	 * The reference is final, but the coordinates can change in place. Call updateTableEntries
	 * after such a change.
	 */
	final MappedPosition mappedPosition;
	private final MappedPositionsPanel panel;

	MappedPositionData(MappedPosition mappedPosition, String name, boolean isActive, MappedPositionsPanel panel) {
		this.mappedPosition = mappedPosition;
		this.name = name;
		this.isActive = isActive;
		this.panel = panel;
	}

	/**
	 * Shows the current values in the panel's table, after the position was changed in place.
	 */
	void updateTableEntries() {
		// Does nothing once this entry is no longer in the panel's list.
		panel.rowChanged(this);
	}
}
