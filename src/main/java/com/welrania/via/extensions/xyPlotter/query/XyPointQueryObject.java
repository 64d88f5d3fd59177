/*
 * Wraps one XyPoint together with the XyLayer it came from, so actions on the query object, such
 * as following the point, can reach both the point and its layer's model and display settings.
 */
package com.welrania.via.extensions.xyPlotter.query;

import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.queries.AbstractQueryObject;

/**
 * Query object pointing to an XY point
 */
public class XyPointQueryObject extends AbstractQueryObject {

    private final XyPoint point;

    private final XyLayer layer;

    public XyPointQueryObject(XyPoint point, XyLayer layer) {
        super("XY Point");
        this.point = point;
        this.layer = layer;
    }

    public XyPoint getPoint() {
        return point;
    }

    public XyLayer getLayer() {
        return layer;
    }
}
