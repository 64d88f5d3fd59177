/*
 * Base wrapper holding a query result for scripts. In this class, setIsFavorite has no effect and
 * isFavorite returns false.
 */
package com.welrania.via.scripting;

import com.welrania.via.queries.QueryResult;

public abstract class ScriptQueryResult {

    private final QueryResult result;

    public ScriptQueryResult(final QueryResult result) {
        this.result = result;
    }

    public void setIsFavorite(final boolean isFavorite) {
    }

    public boolean isFavorite() {
        return false;
    }

}
