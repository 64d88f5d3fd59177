/*
 * Turns a queried network link into a select-link result: every object is reported as supported,
 * but doAction builds a NetworkSpiderDrawer only for NetworkLinkObject inputs, using that object's
 * own layer and link.
 */
package com.welrania.via.queries.spider;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

public class SelectLinkAnalysisAction implements QueryObjectAction {

    private final ViaModel model;
    
    public SelectLinkAnalysisAction(ViaModel model) {
        this.model = model;
    }


    public boolean isSupported(QueryObject object) {
        return true;
    }

    @Override
    public String getActionName() {
        return "Select Link Analysis";
    }
    
    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof NetworkLinkObject) {
            NetworkLinkObject o = (NetworkLinkObject)object;
            return new NetworkSpiderDrawer(model, o.getLayer(), o.getLink());
        }
        // Any other kind of object yields no result, so callers must handle null.
        return null;
    }


}
