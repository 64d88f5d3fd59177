/*
 * Base for visitors that walk transit stop facilities in a quadtree. It holds the coordinate
 * transformation and a reusable Coordinate for subclasses, and it resolves attribute names against
 * the layer's stop attributes.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.layers.AbstractDisplayVisitor;

import org.locationtech.jts.geom.Coordinate;

public abstract class StopDisplayVisitor<T> extends AbstractDisplayVisitor<Attribute, T> implements VisualQuadTree.Visitor<TransitStopFacility> {

    final CoordinateTransformation ct;
    /**
     * Scratch point shared by every call on this visitor. Reprojection overwrites it, so its
     * values must be read before the next reprojection.
     */
    final Coordinate coordinate = new Coordinate(0, 0);

    public StopDisplayVisitor(ViaDrawer drawer, TransitScheduleLayer layer,
                              CoordinateTransformation ct, float time) {
        super(drawer, layer, time);
        this.ct = ct;
    }

    @Override
    public Attribute getAttributeByName(final String attributeName) {
        return ((TransitScheduleLayer)layer).stopAttributes().getAttributeByName(attributeName);
    }
}
