package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.utils.data.Id;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transit line kept in memory. A route does not refer back to its line, so the same route
 * object can be added to several lines (e.g. to a filtered copy of a line).
 */
public class TransitLineImpl implements TransitLine {

	private final Id id;
	/**
	 * LinkedHashMap keeps insertion order for getRoutes. A replaced route keeps the position of
	 * the one it replaces.
	 */
	private final Map<Id, TransitRoute> routes = new LinkedHashMap<>();
	private final Attributes attributes = new Attributes();

	public TransitLineImpl(final Id id) {
		this.id = id;
	}

	/**
	 * Adds a route; a route with the same id replaces the earlier one.
	 */
	public void addRoute(final TransitRoute route) {
		this.routes.put(route.getId(), route);
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public Collection<TransitRoute> getRoutes() {
		// A read-only view. It shows routes that are added later.
		return Collections.unmodifiableCollection(this.routes.values());
	}

	@Override
	public TransitRoute getRoute(final Id routeId) {
		return this.routes.get(routeId);
	}

	@Override
	public int getNumberOfRoutes() {
		return this.routes.size();
	}

	@Override
	public Attributes getAttributes() {
		return this.attributes;
	}

}
