/*
 * Copies the id of the transit line that a selected transit route belongs to onto the system
 * clipboard.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

public class CopyTransitLineIdAction implements QueryObjectAction {
    @Override
    public String getActionName() {
        return "Copy Transit Line Id";
    }

    @Override
    public QueryResult doAction(QueryObject object) {
        if (object instanceof TransitRouteObject) {
            // The line comes from the line field stored in the TransitRouteObject when it was
            // built; it is not looked up from the route.
            final StringSelection stsel = new StringSelection(((TransitRouteObject)object).getLine().getId().toString());
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            final Clipboard clipboard = toolkit.getSystemClipboard();
            clipboard.setContents(stsel, stsel);
        }
        // Any other object type leaves the clipboard as it was.
        return null;
    }

    @Override
    public boolean isSupported(QueryObject object) {
        return true;
    }
}
