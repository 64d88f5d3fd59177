package com.welrania.via.extensions.roadpricing.data;

import com.welrania.utils.data.Id;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a road pricing scheme.
 * 
 * No support for individual toll amounts per link, yet.
 */
public class RoadPricingScheme {

	private final Map<Id, Object> linkIds = new HashMap<>();

	public void addLink(final Id linkId) {
		// The map serves as a set of tolled links; values are always null, and a duplicate link id
		// is stored once.
		this.linkIds.put(linkId, null);
	}

	/**
	 * The live map is returned, so changes by the caller alter the scheme.
	 */
	public Map<Id, Object> getLinkIds() {
		return this.linkIds;
	}
}
