/*
 * Copies stop or stop-area names to the system clipboard. A single stop or a stop area yields its
 * one name. A stop selection yields its distinct names, sorted and joined by newlines.
 * getSupportedObjects lists the three handled types.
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
import java.util.Objects;
import java.util.stream.Collectors;

public class CopyStopNameAction implements QueryObjectAction {
	@Override
	public String getActionName() {
		return "Copy Name";
	}

	@Override
	public QueryResult doAction(QueryObject object) {
		if (object instanceof TransitStopObject) {
			final StringSelection stsel = new StringSelection(((TransitStopObject)object).getStopFacility().getName());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitStopsObject) {
			final List<TransitStopFacility> stops = ((TransitStopsObject)object).getStopFacilities();
			// Stops with a null name are dropped before sorting, because natural string ordering
			// throws on null. Names A, null, B, A become "A\nB".
			final String result = stops.stream()
					.map(stop -> stop.getName())
					.filter(Objects::nonNull)
					.sorted()
					.distinct()
					.collect(Collectors.joining("\n"));
			final StringSelection stsel = new StringSelection(result);
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		if (object instanceof TransitAreaObject) {
			// For a stop area, the area's own name is copied, not the names of the stops it
			// contains.
			final StringSelection stsel = new StringSelection(((TransitAreaObject)object).getStopArea().getName());
			final Toolkit toolkit = Toolkit.getDefaultToolkit();
			final Clipboard clipboard = toolkit.getSystemClipboard();
			clipboard.setContents(stsel, stsel);
		}
		// Null is returned in every case, and an object of another type changes nothing.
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
