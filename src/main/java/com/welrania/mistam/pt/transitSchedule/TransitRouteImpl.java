package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Attributes;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.utils.data.Id;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A transit route kept in memory. Stops and network route are fixed at construction; departures
 * are added one by one with {@link #addDeparture}.
 */
public class TransitRouteImpl implements TransitRoute {

	private final Id id;
	private final NetworkRoute route;
	private final List<TransitRouteStop> stops;
	private final String transportMode;
	private final String description;
	private final List<Departure> departures = new ArrayList<>();
	/**
	 * Kept in step with the departures list. Every departure is in both, under its id.
	 */
	private final Map<Id, Departure> departuresById = new HashMap<>();
	private final Attributes attributes = new Attributes();

	/**
	 * @param route the links driven, may be {@code null}
	 * @param stops the route profile; the list is copied
	 * @param description may be {@code null}
	 */
	public TransitRouteImpl(final Id id, final NetworkRoute route, final List<TransitRouteStop> stops,
			final String transportMode, final String description) {
		this.id = id;
		this.route = route;
		// The copy makes the route independent of the caller's list, which the reader clears for
		// the next route.
		this.stops = Collections.unmodifiableList(new ArrayList<>(stops));
		this.transportMode = transportMode;
		this.description = description;
	}

	/**
	 * Adds a departure; a departure with the id of an earlier one replaces it.
	 */
	public void addDeparture(final Departure departure) {
		// A replacing departure is appended at the end instead of taking the old one's place.
		// After adding d1, d2 and then a new d1, the order is d2, d1.
		Departure old = this.departuresById.put(departure.getId(), departure);
		if (old != null) {
			this.departures.remove(old);
		}
		this.departures.add(departure);
	}

	@Override
	public Id getId() {
		return this.id;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getTransportMode() {
		return this.transportMode;
	}

	@Override
	public List<TransitRouteStop> getStops() {
		return this.stops;
	}

	@Override
	public NetworkRoute getRoute() {
		return this.route;
	}

	@Override
	public List<Departure> getDepartures() {
		// A read-only view. It shows departures that are added later.
		return Collections.unmodifiableList(this.departures);
	}

	@Override
	public Departure getDeparture(final Id departureId) {
		return this.departuresById.get(departureId);
	}

	@Override
	public int getNumberOfDepartures() {
		return this.departures.size();
	}

	@Override
	public Attributes getAttributes() {
		return this.attributes;
	}

}
