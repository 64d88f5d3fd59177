/*
 * Holds one stop facility: id, coordinate, lane blocking flag, optional link id and name, and an
 * attribute set. The attribute set is the only part that can change after construction.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.coords.Coord;

public class TransitStopFacilityImpl implements TransitStopFacility {

	private final Id id;
	private final Coord coord;
	private final boolean isBlockingLane;
	private final Id linkId;
	private final String name;
	private final Attributes attributes;

	/**
	 * @param linkId may be {@code null}
	 * @param name may be {@code null}
	 * @param attributes the stop's attributes, or {@code null} to start with none
	 */
	public TransitStopFacilityImpl(final Id id, final Coord coord, final boolean isBlockingLane, final Id linkId,
			final String name, final Attributes attributes) {
		this.id = id;
		this.coord = coord;
		this.isBlockingLane = isBlockingLane;
		this.linkId = linkId;
		this.name = name;
		// A null argument gets a fresh empty set, so getAttributes never returns null. A given set
		// is kept as the same object, so changes made through either reference are seen by both.
		this.attributes = attributes == null ? new Attributes() : attributes;
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Coord getCoord() {
		return this.coord;
	}

	@Override
	public boolean getIsBlockingLane() {
		return this.isBlockingLane;
	}

	@Override
	public Id getLinkId() {
		return this.linkId;
	}

	@Override
	public Attributes getAttributes() {
		return this.attributes;
	}

}
