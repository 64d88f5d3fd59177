/*
 * Base for visitors that draw stop areas from a quadtree, holding the coordinate transformation
 * and a mutable Coordinate for subclasses. Attribute lookups by name are answered by the transit
 * schedule layer's display settings.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.layers.AbstractDisplayVisitor;

import org.locationtech.jts.geom.Coordinate;

public abstract class AreaDisplayVisitor<T> extends AbstractDisplayVisitor<Attribute, T> implements VisualQuadTree.Visitor<StopArea> {

    final CoordinateTransformation ct;
    /**
     * One mutable instance per visitor, starting at the origin, for subclasses to reuse.
     */
    final Coordinate coordinate = new Coordinate(0, 0);

    public AreaDisplayVisitor(ViaDrawer drawer, TransitScheduleLayer layer, CoordinateTransformation ct, float time) {
        super(drawer, layer, time);
        this.ct = ct;
    }

    @Override
    public Attribute getAttributeByName(String attributeName) {
        // The cast holds because the constructor accepts only a TransitScheduleLayer.
        return ((TransitScheduleLayer) layer).displaySettingsData.getAttributeByName(attributeName);
    }

}
