/*
 * Each reader turns one event (an XML tag, an NDJSON line or a text row) into SAX attributes and
 * passes them to handleEvent. handleEvent counts the event, reports progress, builds the event in
 * create and passes it to the distributor. The counters and the set of unknown types belong to one
 * creator, and FastMatsimEventsReader makes a new creator for every read. A NumberFormatException,
 * whether from a malformed number or from a missing time, ends only that one event. Any other
 * exception goes up to the reader.
 */
package com.welrania.mistam.events;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.progress.ProgressObserver;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Turns the attributes of one {@code <event>} element into an event and passes it on, for both
 * events readers. Events of a type without an event class are skipped; events whose time or
 * numbers cannot be read are skipped and counted. Every {@value #PROGRESS_INTERVAL} events the
 * count so far is reported.
 */
class EventCreator {
	private static final Logger log = LogManager.getLogger(EventCreator.class);

	static final String EVENT = "event";
	private static final int PROGRESS_INTERVAL = 1000;
	/**
	 * Only the first ten unparseable events are logged. The rest are only counted, so a badly
	 * broken file cannot flood the log.
	 */
	private static final int MAX_LOGGED_UNPARSEABLE = 10;

	/**
	 * The keys are the constant names such as NOX and CO2_TOTAL, not the display text. An
	 * attribute named "CO2 (total)" therefore matches nothing, while "co2_total" matches
	 * CO2_TOTAL.
	 */
	private static final Map<String, Pollutant> POLLUTANTS_BY_NAME = new HashMap<>();
	static {
		for (Pollutant p : Pollutant.values()) {
			POLLUTANTS_BY_NAME.put(p.name(), p);
		}
	}

	private final EventsDistributor distributor;
	private final ProgressObserver progressObserver;
	/**
	 * Holds the types already logged as unknown, so each type is logged only once.
	 */
	private final Set<String> unknownTypes = new HashSet<>();
	private long eventsCount = 0;
	private long unparseableCount = 0;

	/**
	 * @param progressObserver may be null
	 */
	EventCreator(final EventsDistributor distributor, final ProgressObserver progressObserver) {
		this.distributor = distributor;
		this.progressObserver = progressObserver;
	}

	long getNumberOfUnparseableEvents() {
		return this.unparseableCount;
	}

	void handleEvent(final Attributes atts) {
		// The count is raised before parsing, so skipped and unknown events are counted too and
		// the warning numbers match positions in the file. For example, the 2000th event triggers
		// statusUpdate(2000, NaN).
		this.eventsCount++;
		if (this.progressObserver != null && this.eventsCount % PROGRESS_INTERVAL == 0) {
			this.progressObserver.statusUpdate(this.eventsCount, Double.NaN);
		}
		Event event;
		try {
			event = create(atts);
		} catch (NumberFormatException e) {
			this.unparseableCount++;
			if (this.unparseableCount <= MAX_LOGGED_UNPARSEABLE) {
				log.warn("Skipping unparseable event #" + this.eventsCount + " of type "
						+ atts.getValue("type") + ": " + e);
			}
			return;
		}
		// A null here means the type is unknown. That event is dropped without being counted as
		// unparseable.
		if (event != null) {
			this.distributor.handleEvent(event);
		}
	}

	/**
	 * @return the event, or null if its type has no event class
	 * @throws NumberFormatException if the time is missing or a number cannot be read
	 */
	private Event create(final Attributes atts) {
		String type = atts.getValue("type");
		// A missing time comes back as NaN and is rejected just below. A malformed time throws
		// while it is parsed. A literal "NaN", which parseDouble accepts, is rejected as well.
		double time = number(atts, "time", Double.NaN);
		if (Double.isNaN(time)) {
			throw new NumberFormatException("no time");
		}
		// A missing type becomes the empty string, so the switch does not throw
		// NullPointerException. It then falls to default, which logs the type once as null.
		switch (type == null ? "" : type) {
			case "actstart":
				return new ActivityStartEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "facility"),
						string(atts, "actType"), number(atts, "x", Double.NaN), number(atts, "y", Double.NaN));
			case "actend":
				return new ActivityEndEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "facility"),
						string(atts, "actType"), number(atts, "x", Double.NaN), number(atts, "y", Double.NaN));
			// In each pair of labels the current type name and the older one map to the same event
			// class.
			case "departure":
			case "agentdeparture":
				return new AgentDepartureEvent(time, id(atts, "person"), id(atts, "link"), string(atts, "legMode"));
			case "arrival":
			case "agentarrival":
				return new AgentArrivalEvent(time, id(atts, "person"), id(atts, "link"), string(atts, "legMode"));
			case "stuckAndAbort":
			case "agentstuck":
				return new AgentStuckEvent(time, id(atts, "person"), id(atts, "link"), string(atts, "legMode"));
			case "entered link":
				return new LinkEnterEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "vehicle"));
			case "left link":
				return new LinkLeaveEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "vehicle"));
			case "PersonEntersVehicle":
				return new PersonEntersVehicleEvent(time, id(atts, "person"), id(atts, "vehicle"));
			case "PersonLeavesVehicle":
				return new PersonLeavesVehicleEvent(time, id(atts, "person"), id(atts, "vehicle"));
			case "TransitDriverStarts":
				return new TransitDriverStartsEvent(time, id(atts, "driverId"), id(atts, "vehicleId"),
						id(atts, "transitLineId"), id(atts, "transitRouteId"), id(atts, "departureId"));
			case "VehicleArrivesAtFacility":
				return new VehicleArrivesAtFacilityEvent(time, id(atts, "vehicle"), id(atts, "facility"));
			case "VehicleDepartsAtFacility":
				return new VehicleDepartsAtFacilityEvent(time, id(atts, "vehicle"), id(atts, "facility"));
			case "vehicle enters traffic":
				// A missing relativePosition defaults to 1.0, unlike the activity coordinates,
				// which default to NaN.
				return new VehicleEntersTrafficEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "vehicle"),
						string(atts, "networkMode"), number(atts, "relativePosition", 1.0));
			case "vehicle leaves traffic":
				return new VehicleLeavesTrafficEvent(time, id(atts, "person"), id(atts, "link"), id(atts, "vehicle"),
						string(atts, "networkMode"), number(atts, "relativePosition", 1.0));
			case "waitingForPt":
				return new AgentWaitingForPtEvent(time, id(atts, "agent"), id(atts, "atStop"),
						id(atts, "destinationStop"));
			case "coldEmissionEvent":
				return new ColdEmissionEvent(time, id(atts, "linkId"), pollutants(atts));
			case "warmEmissionEvent":
				return new WarmEmissionEvent(time, id(atts, "linkId"), pollutants(atts));
			default:
				// add returns false for a type seen before, so the message appears once per type
				// and per creator.
				if (this.unknownTypes.add(type)) {
					log.info("Skipping events of unknown type " + type);
				}
				return null;
		}
	}

	private static Id id(final Attributes atts, final String name) {
		String value = atts.getValue(name);
		// A missing attribute gives a null id instead of an error, so events with absent fields
		// are still delivered.
		return value == null ? null : IdCache.get(value);
	}

	private static String string(final Attributes atts, final String name) {
		String value = atts.getValue(name);
		return value == null ? null : StringCache.get(value);
	}

	private static double number(final Attributes atts, final String name, final double defaultValue) {
		String value = atts.getValue(name);
		// parseDouble ignores surrounding whitespace and throws NumberFormatException for text
		// such as "abc". handleEvent turns that into a skipped event.
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	/**
	 * Pollutant attributes are matched by name regardless of case, so "NOx" is {@link Pollutant#NOX}.
	 * Other attributes (time, type, link, vehicle) are ignored.
	 */
	private static EnumMap<Pollutant, Double> pollutants(final Attributes atts) {
		EnumMap<Pollutant, Double> values = new EnumMap<>(Pollutant.class);
		for (int i = 0; i < atts.getLength(); i++) {
			// The qualified name is used when the local name is null or empty. The attributes
			// built by FastMatsimEventsReader set both to the same name.
			String name = atts.getLocalName(i);
			if (name == null || name.isEmpty()) {
				name = atts.getQName(i);
			}
			// For example, "NOx" upper-cases to "NOX" and matches, while "linkId" becomes
			// "LINKID", finds nothing and is ignored. Locale.ROOT keeps the upper-casing
			// independent of the default locale.
			Pollutant p = POLLUTANTS_BY_NAME.get(name.toUpperCase(Locale.ROOT));
			if (p != null) {
				// Double.valueOf throws on a malformed amount. That skips the whole emission event
				// as unparseable, not just this one pollutant.
				values.put(p, Double.valueOf(atts.getValue(i)));
			}
		}
		// Pollutants the event does not name are left out of the map, not set to zero.
		return values;
	}

}
