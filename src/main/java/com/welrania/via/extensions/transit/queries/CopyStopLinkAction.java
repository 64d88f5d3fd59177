/*
 * Copies link ids of stops to the system clipboard. A single stop yields one id, while a stop
 * selection or a stop area yields a newline-separated list built from all of its stops. Each
 * branch tests the object type, builds the string and replaces the clipboard contents with it.
 * getSupportedObjects names the three handled classes.
 */
package com.welrania.via.extensions.transit.queries;

import com.welrania.mistam.pt.transitSchedule.TransitStopFacility;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryObjectAction;
import com.welrania.via.queries.QueryResult;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.stream.Collectors;

public class CopyStopLinkAction implements QueryObjectAction {
	@Override
	public String getActionName() {
		return "Copy Link Id";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof TransitStopObject) {
			final StringSelection stsel = new StringSelection(((TransitStopObject)object).getStopFacility().getLinkId().toString());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitStopsObject) {
			final List<TransitStopFacility> stops = ((TransitStopsObject)object).getStopFacilities();
			// Sorting first puts equal ids next to each other, and distinct then keeps one of
			// each, so ids b, a, b give "a\nb". Ordering is by string, so "10" sorts before "9",
			// and an empty list copies an empty string.
			final String result = stops.stream()
					.map(stop -> stop.getLinkId().toString())
					.sorted()
					.distinct()
					.collect(Collectors.joining("\n"));
			final StringSelection stsel = new StringSelection(result);
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitAreaObject) {
			final List<TransitStopFacility> stops = ((TransitAreaObject)object).getStopArea().getStops();
			final String result = stops.stream()
					.map(stop -> stop.getLinkId().toString())
					.sorted()
					.distinct()
					.collect(Collectors.joining("\n"));
			final StringSelection stsel = new StringSelection(result);
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		// Null is returned for every input, and types not handled above leave the clipboard
		// untouched.
		return null;
	}

	@Override
	public boolean isSupported(QueryObject object) {
		return true;
	}

	public static Class<? extends QueryObject>[] getSupportedObjects() {
		return new Class[]{
				TransitStopObject.class,
				TransitStopsObject.class,
				TransitAreaObject.class
		};
	}
}
