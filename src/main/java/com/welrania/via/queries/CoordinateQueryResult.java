/*
 * Draws a single stored coordinate as an unfilled circle in a chosen colour. display reprojects
 * the point when the painter has a target transformation and scales the stroke and circle by the
 * zoom level. The colour menu in the settings panel rewrites the colour field and asks the model
 * to redraw. saveStyle and loadStyle carry that colour under the key "color".
 */
package com.welrania.via.queries;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;

import javax.swing.JButton;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;

public class CoordinateQueryResult implements QueryResult, WithStyles
{
    private final ViaModel model;
    private final float x, y;
    /**
     * Opaque orange by default (red 255, green 128, blue 0, alpha 255).
     */
    private int color = ColorUtils.color2int(255, 128, 0, 255);

    public CoordinateQueryResult(ViaModel model, float x, float y)
    {
        this.model = model;
        this.x = x;
        this.y = y;
    }

    public void display(ViaDrawer drawer, float time)
    {
        PApplet g = drawer.getPGraphics();

        CoordinateTransformation ct = drawer.getPainter().getTargetCoordinateTransformation();
        if (ct != null) {
            // Switches the painter to the target CRS before anything is drawn whenever a
            // transformation exists, which matches the reprojection of the point further down.
            drawer.getPainter().applyTargetCrs();
        }
        float zoomLevel = drawer.getPainter().getZoomLevel();

        // Sizes are divided by the zoom level: at zoom 2 the stroke weight is 1.5 and the circle
        // diameter is 5 drawing units.
        g.strokeWeight(3 / zoomLevel);
        g.noFill();
        g.stroke(color);

        // Locals shadow the fields, so the stored coordinate stays in its source system and each
        // call reprojects it afresh into a new Coordinate.
        float x = this.x;
        float y = this.y;
        if (ct != null) {
            Coordinate coord = new Coordinate();
            ct.reproject(x, y, coord);
            x = (float) coord.x;
            y = (float) coord.y;
        }

        g.ellipse(x, y, 10 / zoomLevel, 10 / zoomLevel);
    }

    @Override
    public String getName()
    {
        // The float fields are widened to double, so the name shows their exact float value: 0.1f
        // appears as 0.10000000149011612.
        return Double.toString(x) + "/" + Double.toString(y);
    }

    public QueryObject getQueryObject()
    {
        return null;
    }

    public LinkedHashMap<String, QueryObject> getResultObjects()
    {
        return null;
    }

    @Override
    public QueryResultSettingsPanel createSettingsPanel()
    {
        QueryResultSettingsPanel panel = new QueryResultSettingsPanel();

        final ColorChooserMenu cm = new ColorChooserMenu("Color",
                ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
        cm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ColorChooserMenu m = (ColorChooserMenu) e.getSource();
                color = ColorUtils.color2int(m.getColor());
                model.requestRedraw();
            }
        });
        final JButton colorButton = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
        colorButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Pops the colour menu up 30 pixels below the button's top edge, shifted 1 pixel
                // to the left.
                cm.getPopupMenu().show(colorButton, -1, 30);
            }
        });
        panel.add(colorButton);

        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(150, 40));

        return panel;
    }

    public void remove() {
    }

    public void saveStyle(Group style)
    {
        style.addParam("color", color);
    }

    public void loadStyle(Group style)
    {
        // Requests a redraw so the loaded colour shows without waiting for another change.
        color = style.getIntParamValue("color");
        model.requestRedraw();
    }
}
