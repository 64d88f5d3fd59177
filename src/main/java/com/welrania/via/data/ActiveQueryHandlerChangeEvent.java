/*
 * Immutable event carrying the query handler that became active; the constructor does not check it
 * for null.
 */
package com.welrania.via.data;

import com.welrania.via.queries.QueryHandler;

public final class ActiveQueryHandlerChangeEvent {

    private final QueryHandler activeHandler;

    public ActiveQueryHandlerChangeEvent(final QueryHandler activeHandler) {
        this.activeHandler = activeHandler;
    }

    public QueryHandler getActiveHandler() {
        return activeHandler;
    }
}
