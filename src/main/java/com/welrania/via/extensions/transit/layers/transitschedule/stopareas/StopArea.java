package com.welrania.via.extensions.transit.layers.transitschedule.stopareas;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of stops shown and analysed as one location. The providers fill the stops; id and
 * position are set by the provider or by AbstractDisplaySettingsData.createStopAreas.
 * <p>
 * Equality is identity: areas are kept in hash sets and maps while their id and position are
 * still being filled in.
 */
public class StopArea {

	/**
	 * Id stays null and the coordinates stay NaN until a provider or createStopAreas sets them.
	 */
	private Id id = null;
	private double x = Double.NaN;
	private double y = Double.NaN;
	private final List<TransitStopFacility> stops = new ArrayList<>();

	public Id getId() {
		return this.id;
	}

	public void setId(final Id id) {
		this.id = id;
	}

	public double getX() {
		return this.x;
	}

	public void setX(final double x) {
		this.x = x;
	}

	public double getY() {
		return this.y;
	}

	public void setY(final double y) {
		this.y = y;
	}

	/**
	 * The live list of the stops in this area, in the order they were added.
	 */
	public List<TransitStopFacility> getStops() {
		return this.stops;
	}

	/**
	 * The name of the first stop of the area; null if the area has no stops or that stop has no
	 * name.
	 */
	public String getName() {
		if (this.stops.isEmpty()) {
			return null;
		}
		// The first stop added names the area, so the order stops are added in decides the name.
		return this.stops.get(0).getName();
	}

}
