/*
 * Wraps a collection of XyPoint objects as one query object labelled "XY Points". The collection
 * is stored as given and returned by getPoints, and no layer reference is kept.
 */
package com.welrania.via.extensions.xyPlotter.query;

import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.queries.AbstractQueryObject;

import java.util.Collection;

/**
 * Query object consisting of a collection of {@link XyPoint}s.
 */
public class XyPointsQueryObject extends AbstractQueryObject {

    private final Collection<XyPoint> points;

    public XyPointsQueryObject(Collection<XyPoint> points) {
        super("XY Points");
        this.points = points;
    }

    public Collection<XyPoint> getPoints() {
        return points;
    }
}
