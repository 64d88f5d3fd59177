package com.welrania.via.queries.facilities;

import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.facilities.FacilitiesLayerImpl;
import com.welrania.via.queries.QueryObject;

/**
 * FacilityObject represents a Facility as query result
 */
public class FacilityObject implements QueryObject {

	/** name for the object **/
	private final String name;

	/** the actual facility **/
	private final Facility facility;

	/** the layer the facility came from **/
	private final FacilitiesLayerImpl layer;

	/**
	 * create query object for facility
	 * 
	 * @param name
	 *            name of the query object
	 * @param facility
	 *            the facility
	 */
	public FacilityObject(String name, Facility facility,
			FacilitiesLayerImpl layer) {
		// The name is used exactly as passed, with no prefix.
		this.name = name;
		this.facility = facility;
		this.layer = layer;
	}

	/**
	 * create query object for facility
	 * 
	 * @param facility
	 *            the facility
	 */
	public FacilityObject(Facility facility, FacilitiesLayerImpl layer) {
		// The name falls back to the facility id when the facility has no name, e.g. "Facility
		// 42". A null facility fails here.
		this.name = "Facility "
				+ (facility.getName() != null ? facility.getName() : facility
						.getId().toString());
		this.facility = facility;
		this.layer = layer;
	}

	/**
	 * @see com.welrania.via.queries.QueryObject#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the facility
	 */
	public Facility getFacility() {
		return facility;
	}

	/**
	 * @return the facilities layer the facility was identified in
	 */
	public FacilitiesLayerImpl getFacilitiesLayer() {
		return layer;
	}

}
