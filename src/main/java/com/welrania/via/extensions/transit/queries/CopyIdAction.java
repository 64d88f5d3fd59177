/*
 * Copies the id of a selected stop, stop area or transit route to the system clipboard as plain
 * text. doAction tests the object against each of the three handled types in turn, reads the
 * matching id, and hands it to the clipboard. getSupportedObjects lists those same three classes.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

public class CopyIdAction implements QueryObjectAction {
	@Override
	public String getActionName() {
		return "Copy Id";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof TransitStopObject) {
			// The StringSelection is passed as both the transferable and the clipboard owner, and
			// the copy replaces whatever the clipboard held before.
			final StringSelection stsel = new StringSelection(((TransitStopObject)object).getStopFacility().getId().toString());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitAreaObject) {
			final StringSelection stsel = new StringSelection(((TransitAreaObject)object).getStopArea().getId().toString());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitRouteObject) {
			final StringSelection stsel = new StringSelection(((TransitRouteObject)object).getRoute().getId().toString());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		// No query result is produced. isSupported accepts every object, so an object of any other
		// type passes all three checks and leaves the clipboard unchanged.
		return null;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}

	public static Class<? extends QueryObject>[] getSupportedObjects() {
		return new Class[]{
				TransitStopObject.class,
				TransitAreaObject.class,
				TransitRouteObject.class
		};
	}
}
