package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.data.scenario.VehicleTrack;

import javax.swing.Icon;

/**
 * A tripPainter is responsible of painting a vehicle.
 */
public interface VehiclePainter {

    /**
     * Sets the painter that should be used.
     *
     * @param painter The painter to use
     */
    void setPainter(ViaDrawer painter);

    /**
     * Return the unique identifier for this painter
     *
     * @return The identifier
     */
    String getIdentifier();

    /**
     * Return the name of this painter
     *
     * @return The name
     */
    String getName();

    /**
     * Sets the size of vehicles
     *
     * @param size The size in pixels for the vehicle
     */
    void setSize(float size);

    /**
     * Paints the vehicle at the given geographic coordinates
     * with a direction captured by dx/dy.
     *
     * @param trip The Trip to be painted
     * @param x The X location of the vehicle
     * @param y The Y Location of the vehicle
     * @param dx The direction of the vehicle in X
     * @param dy The direction of the vehicle in Y
     * @param carColor The color of the vehicle
     * @param size A scale factor for the vehicle to reduce the size of the
     *             car if there are two or more.
     */
    void displayVehicle(VehicleTrack trip, float x, float y, float dx, float dy,
                        int carColor, float size);

    /**
     * Gets an icon which displays this tripPainter.
     *
     * @return The icon
     */
    Icon getIcon();

}
