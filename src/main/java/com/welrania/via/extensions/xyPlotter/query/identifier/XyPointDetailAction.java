/*
 * Provides the "Details…" action, which turns an XY point query object into a single-point result
 * for the same point and layer.
 */
package com.welrania.via.extensions.xyPlotter.query.identifier;

import com.welrania.via.extensions.xyPlotter.query.XyPointQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class XyPointDetailAction implements QueryObjectAction {

    @Override
    public String getActionName() {
        return "Details…";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        // Any other kind of query object yields null, even though isSupported accepts every
        // object.
        if (object instanceof XyPointQueryObject) {
            XyPointQueryObject pt = (XyPointQueryObject) object;
            return new SingleXyQueryResult(pt.getPoint(), pt.getLayer());
        }
        return null;
    }

    @Override
    public boolean isSupported(QueryObject object) {
        // always supported:
        return true;
    }
}
