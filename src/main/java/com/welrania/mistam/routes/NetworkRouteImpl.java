package com.welrania.mistam.routes;

import com.welrania.utils.data.Id;

import java.util.Collections;
import java.util.List;

public class NetworkRouteImpl implements NetworkRoute {

	private final Id startLinkId;
	private final List<Id> linkIds;
	private final Id endLinkId;
	private final Id vehicleId;

	/**
	 * @param linkIds the links between start and end link; the list is kept, not copied
	 * @param vehicleId may be null
	 */
	public NetworkRouteImpl(final Id startLinkId, final List<Id> linkIds, final Id endLinkId,
			final Id vehicleId) {
		this.startLinkId = startLinkId;
		// A read-only view of the caller's list. Later changes to that list show through.
		this.linkIds = Collections.unmodifiableList(linkIds);
		this.endLinkId = endLinkId;
		this.vehicleId = vehicleId;
	}

	@Override
	public Id getStartLinkId() {
		return this.startLinkId;
	}

	@Override
	public List<Id> getLinkIds() {
		return this.linkIds;
	}

	@Override
	public Id getEndLinkId() {
		return this.endLinkId;
	}

	@Override
	public Id getVehicleId() {
		return this.vehicleId;
	}

}
