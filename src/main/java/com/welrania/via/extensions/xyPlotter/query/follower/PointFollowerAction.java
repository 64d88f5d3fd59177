/*
 * Offers a follow action for single XY point query objects and turns one into a PointFollower
 * built from the point, its layer and that layer's model.
 */
package com.welrania.via.extensions.xyPlotter.query.follower;

import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

/**
 * Action for xy query objects to follow a point.
 */
public class PointFollowerAction implements QueryObjectAction {

    @Override
    public String getActionName() {
        return "Follow Point\u2026";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        // Any other kind of query object yields null.
        if (object instanceof XyPointQueryObject) {
            final XyPointQueryObject pt = (XyPointQueryObject) object;
            return new PointFollower(pt.getLayer().getModel(), pt.getLayer(), pt.getPoint());
        }
        else {
            return null;
        }
    }

    @Override
    public boolean isSupported(QueryObject object) {
        // The action is offered only when the point's layer interpolates positions; other query
        // object types are never supported.
        return object instanceof XyPointQueryObject
                && ((XyPointQueryObject) object).getLayer().getDisplaySettingsData().isInterpolate();
    }

}
