/*
 * Orders departures by departure time, then by line id, then by departure id, so rows with equal
 * times still get a fixed order.
 */
package com.welrania.via.extensions.transit.queries.routeDepartures;

import java.io.Serializable;
import java.util.Comparator;

final class DepartureInfoComparator implements Comparator<DepartureInfo>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(DepartureInfo o1, DepartureInfo o2) {
		int c = Double.compare(o1.depTime, o2.depTime);
		if (c != 0) {
			return c;
		}
		// A null line sorts before any non-null line. Example: two departures at the same time
		// where only o1 has no line gives -1.
		if (o1.line == null) {
			return o2.line == null ? o1.departureId.compareTo(o2.departureId) : -1;
		}
		if (o2.line == null) {
			return 1;
		}
		c = o1.line.getId().compareTo(o2.line.getId());
		if (c != 0) {
			return c;
		}
		return o1.departureId.compareTo(o2.departureId);
	}
}
