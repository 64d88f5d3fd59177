/*
 * Answers an identify query on an XY layer by asking the layer for its nearest points at the
 * model's current time. It uses the target coordinates when the position has a target and the
 * model coordinates otherwise. Exactly one point gives a single-point result and several give a
 * multi-point result. Null or an empty collection gives null.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;
import com.welrania.via.extensions.xyPlotter.layer.displaycache.XyPoint;
import com.welrania.via.queries.Position;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.queries.QueryResult;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class XyIdentificator implements QueryHandler {

    private final ViaModel model;
    private final XyLayer layer;

    public XyIdentificator(ViaModel model, XyLayer layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override
    public String getName() {
        return "Identify XY Data Point";
    }

    @Override
    public QueryResult doQuery(Position position) {
        Collection<XyPoint> points = null;
        // A position with a target is matched in target coordinates, so the layer is searched in
        // the same system it is displayed in.
        if (position.hasTarget) {
            points = layer.getAllNearestPoints(position.targetX, position.targetY, model.timeModel().getCurrentTime());
        } else {
            points = layer.getAllNearestPoints(position.modelX, position.modelY, model.timeModel().getCurrentTime());
        }

        if (points != null) {
            int size = points.size();
            if (size == 1) {
                return new SingleXyQueryResult(points.iterator().next(), layer);
            } else if (size > 1) {
                return new MultiXyQueryResult(points, layer);
            }
        }

        return null;
    }

    @Override
    public JComponent quickQuery(Position position) {
        return null;
    }

    @Override
    public QueryResult doQuery(Position position1, Position position2) {
        // A two-position query ignores the first position and identifies at the second.
        return doQuery(position2);
    }

    @Override
    public JPanel getSettingsPanel() {
        return null;
    }
}
