package com.welrania.via.queries.network;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

/**
 * A query object action that displays link details via {@link LinkQueryResult}.
 *
 */
public class LinkDetailsAction implements QueryObjectAction {

    private final ViaModel model;

    /**
     * Construct a new action that is bound to the model.
     *
     * @param model The model to bind this action to
     */
    public LinkDetailsAction(ViaModel model) {
        this.model = model;
    }

    /**
     * Every object is offered this action; doAction filters by type and returns null for anything
     * that is not a NetworkLinkObject.
     */
    public boolean isSupported(QueryObject object) {
        return true;
    }

    @Override
    public String getActionName() {
        return "Link Details";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        // Callers must handle a null result for non-link query objects.
        if (object instanceof NetworkLinkObject) {
            NetworkLinkObject o = (NetworkLinkObject) object;
            return new LinkQueryResult(o.getLink(), o.getLayer(),  model);
        } else {
            return null;
        }
    }
}
