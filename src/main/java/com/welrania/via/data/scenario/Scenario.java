/*
 * Holds the agents, transit data and vehicle tracks of one scenario, together with references to
 * the layers for its network, activities, vehicles and facilities. The constructor creates the
 * three data containers once, and they are never replaced. The layer fields start as null and stay
 * null until their setters are called.
 */
package com.welrania.via.data.scenario;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.activities.ActivitiesLayer;
import com.welrania.via.layers.facilities.FacilitiesLayer;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.vehicles.VehiclesLayer;

public class Scenario {

	private final ViaModel model;
	private final Agents agents;
	private final Transit transit;
	private final VehicleTracks vehicleTracks;
	
	private NetworkLayer networkLayer;
	
	private ActivitiesLayer activitiesLayer;
	private VehiclesLayer vehiclesLayer;
	private FacilitiesLayer facilitiesLayer;

	public Scenario(ViaModel model, long agentLimit) {
		this.model = model;
		agents = new Agents(model, agentLimit);
		transit = new Transit();
		// The vehicle tracks receive this scenario and the same agent limit that was given to the
		// agents.
		vehicleTracks = new VehicleTracks(model, this, agentLimit);
		
		// This call must come after the agents container is built, because that container is
		// passed in here.
		vehicleTracks.provideAgentAttributesAsDriverAttributes(agents);
	}
	
	public Agents agents() {
		return agents;
	}

	public VehicleTracks vehicleTracks() {
		return vehicleTracks;
	}

	public Transit transit() {
		return transit;
	}

	public NetworkLayer getNetworkLayer() {
		return networkLayer;
	}

	public void setNetworkLayer(NetworkLayer networkLayer) {
		this.networkLayer = networkLayer;
	}

	public ActivitiesLayer getActivitiesLayer() {
		return activitiesLayer;
	}

	public void setActivitiesLayer(ActivitiesLayer activitiesLayer) {
		this.activitiesLayer = activitiesLayer;
	}

	public VehiclesLayer getVehiclesLayer() {
		return vehiclesLayer;
	}

	public void setVehiclesLayer(VehiclesLayer vehiclesLayer) {
		this.vehiclesLayer = vehiclesLayer;
	}

	public FacilitiesLayer getFacilitiesLayer() {
		return facilitiesLayer;
	}

	public void setFacilitiesLayer(FacilitiesLayer facilitiesLayer) {
		this.facilitiesLayer = facilitiesLayer;
	}

	
	
}
