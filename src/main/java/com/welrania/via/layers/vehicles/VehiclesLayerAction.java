package com.welrania.via.layers.vehicles;

/**
 * Actions are identified by their name and run against a given vehicles layer.
 */
public interface VehiclesLayerAction {

    /**
     * Returns the name of this action
     *
     * @return The name
     */
    String getName();

    /**
     * Performs the action
     *
     * @param vehiclesLayer The layer to perform the action on
     */
    void perform(VehiclesLayer vehiclesLayer);

}
