/*
 * Draws each vehicle as a filled triangle pointing along its direction vector, onto the graphics
 * of the drawer given to setPainter, which must be set before displayVehicle runs. The icon is
 * loaded from a resource once, when the painter is created.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaResource;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.Icon;

import processing.core.PApplet;

/**
 * A {@link VehiclePainter} that paints a simple triangle
 */
public class TriangleVehiclePainter implements VehiclePainter {

    /**
     * The {@link ViaDrawer} used to draw the trips
     */
    private ViaDrawer drawer = null;

    /**
     * The size of the car triangle
     */
    private float carSize = 1.0f;

    /**
     * A cached car icon.
     */
    private final Icon icon =
        ViaResource.getIcon(TriangleVehiclePainter.class,
            "vehicleTriangleStyle.png");

    /** {@inheritDoc} */
    @Override
    public String getIdentifier()
    {
        return "triangle";
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return "Triangle";
    }

    /** {@inheritDoc} */
    @Override
    public void setPainter(ViaDrawer drawer)
    {
        this.drawer = drawer;
    }

    /** {@inheritDoc} */
    @Override
    public void setSize(float size)
    {
        this.carSize = size;
    }

    /** {@inheritDoc} */
    @Override
    public void displayVehicle(VehicleTrack vehicle,
        float x, float y, float dx, float dy, int color, float size)
    {
        // The direction is not normalised, so the triangle grows with the length of (dx, dy) as
        // well as with both size factors.
        float sx = dx * carSize * size;
        float sy = dy * carSize * size;

        // The tip lies two scaled steps ahead. With dx=1, dy=0 and both sizes 1, the tip is (x+2,
        // y) and the base corners are (x-1, y+1) and (x-1, y-1).
        float xx = x + (sx * 2);
        float yy = y + (sy * 2);

        PApplet g = drawer.getPGraphics();
        g.noStroke();
        // The alpha is passed separately, taken from the packed colour.
        g.fill(color, ColorUtils.getAlpha(color));
        g.triangle(x - sx - sy, y - sy + sx,
            x - sx + sy, y - sy - sx, xx, yy);
    }

    /** {@inheritDoc} */
    @Override
    public Icon getIcon()
    {
        return icon;
    }

}
