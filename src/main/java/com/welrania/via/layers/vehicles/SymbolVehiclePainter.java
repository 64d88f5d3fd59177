package com.welrania.via.layers.vehicles;

import com.welrania.utils.swing.IconCreator;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.scenario.VehicleTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

import processing.core.PApplet;

/**
 * A {@link VehiclePainter} that paints a simple symbol defined by a
 * series of points
 */
public class SymbolVehiclePainter implements VehiclePainter {

    /**
     * Shortcut for half of {@link Math#PI}
     */
    private static final double HALF_PI = Math.PI * 0.5;

    /**
     * The symbol used to display vehicles
     */
    private final float[][] symbol;

    /**
     * The unique identifier of this painter
     */
    private final String identifier;

    /**
     * The name of this painter
     */
    private final String name;

    /**
     * The {@link ViaDrawer} used to draw the trips
     */
    private ViaDrawer drawer = null;

    /**
     * The size of the car symbol
     */
    private float size = 0.5f;

    /**
     * A cached car icon.
     */
    private Icon icon = null;

    /**
     * The width of the icon
     */
    private final int iconW;

    /**
     * The height of the icon
     */
    private final int iconH;

    /**
     * The color of the icon
     */
    private final int iconColor;

    /**
     * Creates a new {@link SymbolVehiclePainter} that displays the given
     * symbol
     *
     * @param symbol The symbol to display.
     * @param identifier The unique identifier
     * @param name The name
     */
    public SymbolVehiclePainter(float[][] symbol,
        String identifier, String name)
    {
        // Delegates with a 16 by 16 pixel icon filled in an opaque green.
        this(symbol, identifier, name, 16, 16, 0xff008800);
    }

    /**
     * Creates a new {@link SymbolVehiclePainter} that displays the given
     * symbol
     *
     * @param symbol The symbol to display.
     * @param identifier The unique identifier
     * @param name The name
     * @param iconWidth The icon width
     * @param iconHeight The icon height
     * @param iconColor The icon color
     */
    public SymbolVehiclePainter(float[][] symbol,
        String identifier, String name,
        int iconWidth, int iconHeight, int iconColor)
    {
        this.symbol = symbol;
        this.identifier = identifier;
        this.name = name;
        this.iconW = iconWidth;
        this.iconH = iconHeight;
        this.iconColor = iconColor;
    }

    /** {@inheritDoc} */
    @Override
    public void setPainter(ViaDrawer drawer)
    {
        this.drawer = drawer;
    }

    /** {@inheritDoc} */
    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public void setSize(float size)
    {
        this.size = size;
    }

    /** {@inheritDoc} */
    @Override
    public void displayVehicle(VehicleTrack vehicle,
        float x, float y, float dx, float dy, int color, float size)
    {
        PApplet p = drawer.getPGraphics();
        // Every transform after this is undone by popMatrix, so a translate or rotate must never
        // be left outside the push/pop pair.
        p.pushMatrix();

        // The per-painter size and the per-call scale multiply, and the doubling lets symbol
        // points in the range -1..1 span the full size. With size 0.5 and scale 1, s is 1, so a
        // point (0, 1) lands one unit ahead of the vehicle.
        float s = this.size * 2f * size;
        // atan2 gives the heading measured from the x axis; subtracting a quarter turn makes the
        // symbol's +y axis point along (dx, dy). A heading of (1, 0) gives -PI/2.
        float rad = (float) (Math.atan2(dy, dx) - HALF_PI);
        p.translate(x, y);
        p.rotate(rad);
        p.noStroke();
        p.fill(color);
        p.beginShape();
        // The points are drawn in array order and the shape is not closed explicitly, so the
        // symbol must list its outline in sequence.
        for (float[] pt : symbol)
        {
            p.vertex(pt[0] * s, pt[1] * s);
        }
        p.endShape();
        p.popMatrix();
    }

    /** {@inheritDoc} */
    @Override
    public Icon getIcon()
    {
        // The icon is created on first request and then reused, so a later change to the symbol
        // would not show in the icon.
        if (icon == null)
        {
            icon = createIcon();
        }
        return icon;
    }

    /**
     * Create the icon for this painter
     *
     * @return The icon
     */
    private Icon createIcon()
    {
        return IconCreator.createIcon(iconW, iconH,
            new IconCreator.IconPainter()
        {
            @Override
            public void paint(Graphics2D g)
            {
                g.setColor(new Color(iconColor));
                float cX = iconW * 0.5f;
                float cY = iconH * 0.5f;
                // The one-pixel margin keeps the outline inside the icon; for 16 by 16 the radius
                // is 7.
                float size = Math.min(cX, cY) - 1;
                GeneralPath polygon = new GeneralPath(
                    GeneralPath.WIND_EVEN_ODD, symbol.length);
                // Y is negated because Swing's y axis points down while the symbol's points up.
                // The symbol must have at least one point, or this index fails.
                polygon.moveTo(cX + symbol[0][0] * size,
                    cY - symbol[0][1] * size);
                for (int index = 1; index < symbol.length; index++)
                {
                    polygon.lineTo(cX + symbol[index][0] * size,
                        cY - symbol[index][1] * size);
                }
                polygon.closePath();
                g.fill(polygon);
            }
        });
    }

}
