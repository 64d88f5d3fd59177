/*
 * Shared base for the vehicle attributes in this package. It stores the name, UUID, factory and
 * VehiclesDataset, and resolves a vehicle id to its VehicleType for the subclasses, each of which
 * reads one numeric property from it. Values never depend on time, so hasNewData always answers
 * false and remove has nothing to release.
 */
package com.welrania.via.layers.vehicles.attributes.vehiclesfile;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.vehicles.Vehicle;
import com.welrania.via.data.vehicles.VehicleType;
import com.welrania.via.data.vehicles.VehiclesDataset;

class AbstractVehicleAttribute implements Attribute {
	private final String name;
	private final String uuid;
	private final VehiclesAttributeFactory factory;
	private final VehiclesDataset dataset;
	
	public AbstractVehicleAttribute(String name, String uuid, VehiclesAttributeFactory factory, VehiclesDataset dataset) {
		this.name = name;
		this.uuid = uuid;
		this.factory = factory;
		this.dataset = dataset;
	}

	@Override
	public String getName(){
		return this.name;
	}
	@Override
	public String getUUID(){
		return this.uuid;
	}
	@Override
	public AttributeFactory getFactory(){
		return this.factory;
	}
	@Override
	public boolean hasNewData(float newTime) {
		// this attribute is static, so it never changes
		return false;
	}
	@Override
	public void remove() {
		// nothing needed here
	}
	
	public VehiclesDataset getDataset() {
		return this.dataset;
	}
	
	/**
	 * Returns null when the dataset has no vehicle under the id, and otherwise whatever type that
	 * vehicle reports; the subclasses turn null into Double.NaN.
	 */
	protected VehicleType getVehicleTypeForVehicle(Id vehicleId) {
		VehicleType vehicleType = null;
		Vehicle vehicle = this.dataset.getVehicles().getVehicle(vehicleId);
		if (vehicle != null){
			vehicleType = vehicle.getVehicleType();
		}
		return vehicleType;
	}

}
