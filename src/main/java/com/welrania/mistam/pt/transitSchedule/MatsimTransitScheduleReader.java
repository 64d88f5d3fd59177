/*
 * Reads a transit schedule XML file into a new TransitScheduleImpl and returns it. readFile runs a
 * parser that, once a known DOCTYPE is seen, hands every start and end tag to one handler used for
 * both DTD versions. That handler adds stops and lines as soon as their start tags arrive. For a
 * route it gathers the id, mode, description, stop profile, links, departures and attributes in
 * fields, and only builds the route at its end tag. Each attribute tag goes to the innermost
 * element that is open, as tracked by the current-element fields.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.mistam.attributes.Converter;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads transit schedule XML (transitSchedule_v1.dtd or transitSchedule_v2.dtd) into a new
 * {@link TransitScheduleImpl}. Version 2 adds attributes to the schedule, stops, lines, routes and
 * departures; otherwise both are read alike.
 */
public class MatsimTransitScheduleReader {

	private static final Logger log = LogManager.getLogger(MatsimTransitScheduleReader.class);

	/**
	 * @param reporter follows the read position in the file, may be {@code null}
	 * @throws IOException if the file cannot be read or is no well-formed XML
	 */
	public final TransitSchedule readFile(final String filename, final FilePositionReporter reporter) throws IOException {
		// The handler fills this object in place, so the counts logged after parsing come from it.
		TransitScheduleImpl schedule = new TransitScheduleImpl();
		log.info("Start reading transit schedule " + filename);
		try {
			new TransitScheduleXmlReader(schedule).parse(filename, reporter);
		} catch (UncheckedIOException e) {
			// An IOException carried inside the unchecked wrapper is rethrown as it is. Any other
			// cause is wrapped in a new IOException, so callers only ever see the checked type.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getMessage(), e.getCause());
		}
		log.info("Read " + schedule.getNumberOfFacilities() + " stops and " + schedule.getNumberOfTransitLines()
				+ " lines.");
		return schedule;
	}

	/**
	 * Picks the tag handler from the DOCTYPE; a document naming neither schedule DTD leaves it unset.
	 */
	private static class TransitScheduleXmlReader extends FastAbstractXmlParser {
		private final TransitScheduleImpl schedule;
		/**
		 * This is set by the first DOCTYPE that names a schedule DTD, and later DOCTYPE calls
		 * leave it unchanged.
		 */
		private XmlTagHandler delegate = null;

		TransitScheduleXmlReader(final TransitScheduleImpl schedule) {
			this.schedule = schedule;
		}

		@Override
		public void startTag(final String name, final org.xml.sax.Attributes atts, final Stack<String> context) {
			// Tags are forwarded to the handler chosen in setDoctype, so the DOCTYPE must be
			// handled before the first tag.
			this.delegate.startTag(name, atts, context);
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			this.delegate.endTag(name, content, context);
		}

		@Override
		protected void setDoctype(final String doctype) {
			super.setDoctype(doctype);
			if (this.delegate == null) {
				// Versions 1 and 2 share one handler because version 2 only adds attribute tags,
				// and the handler reads those wherever they appear.
				if ("transitSchedule_v1.dtd".equals(doctype) || "transitSchedule_v2.dtd".equals(doctype)) {
					this.delegate = new TransitScheduleXmlV1V2Reader(this.schedule);
				}
			}
		}
	}

	/**
	 * Stops must come before the lines that serve them, as both DTDs demand: a route profile looks up
	 * its stops in the schedule read so far. A route is created at its end tag, once its profile,
	 * links and departures are known.
	 */
	private static class TransitScheduleXmlV1V2Reader implements XmlTagHandler {
		private final TransitScheduleImpl schedule;
		private final Converter attrConverter = new Converter();

		/**
		 * Each current* field marks an element that is open and is cleared at its end tag, so
		 * putAttribute can tell how the tags are nested.
		 */
		private TransitStopFacility currentStop = null;
		private TransitLineImpl currentLine = null;
		private Id currentRouteId = null;
		private String currentDescription = null;
		private String currentMode = null;
		private final List<TransitRouteStop> currentStops = new ArrayList<>();
		/**
		 * Counts the visits to each stop id along the current route; 0 is the value for a stop not
		 * yet visited.
		 */
		private final TObjectIntHashMap<Id> currentStopVisits = new TObjectIntHashMap<>(100, 0.75f, 0);
		private final List<Id> currentLinkIds = new ArrayList<>();
		private final List<DepartureImpl> currentDepartures = new ArrayList<>();
		/**
		 * Route attributes are held here because the route object does not exist until its end
		 * tag. The LinkedHashMap keeps them in file order when they are copied onto the route.
		 */
		private final Map<String, Object> currentRouteAttributes = new LinkedHashMap<>();
		private DepartureImpl currentDeparture = null;

		private String currentAttributeName = null;
		private String currentAttributeClass = null;

		TransitScheduleXmlV1V2Reader(final TransitScheduleImpl schedule) {
			this.schedule = schedule;
		}

		@Override
		public void startTag(final String name, final org.xml.sax.Attributes atts, final Stack<String> context) {
			if ("stopFacility".equals(name)) {
				String linkRef = atts.getValue("linkRefId");
				String stopName = atts.getValue("name");
				this.currentStop = new TransitStopFacilityImpl(IdCache.get(atts.getValue("id")),
						new CoordImpl(Double.parseDouble(atts.getValue("x")), Double.parseDouble(atts.getValue("y"))),
						"true".equals(atts.getValue("isBlocking")), linkRef == null ? null : IdCache.get(linkRef),
						stopName == null ? null : StringCache.get(stopName), null);
				// The stop is added at once so that later route stop tags can look it up.
				this.schedule.addStopFacility(this.currentStop);
			} else if ("transitLine".equals(name)) {
				this.currentLine = new TransitLineImpl(IdCache.get(atts.getValue("id")));
				// The line is added at its start tag, and each of its routes is added to it as
				// that route ends.
				this.schedule.addTransitLine(this.currentLine);
			} else if ("transitRoute".equals(name)) {
				// Every route resets all of its buffers. Reusing them is possible because
				// TransitRouteImpl copies the stop list and the link sublist is copied before use.
				this.currentRouteId = IdCache.get(atts.getValue("id"));
				this.currentDescription = null;
				this.currentMode = null;
				this.currentStops.clear();
				this.currentStopVisits.clear();
				this.currentLinkIds.clear();
				this.currentDepartures.clear();
				this.currentRouteAttributes.clear();
			} else if ("stop".equals(name)) {
				Id stopId = IdCache.get(atts.getValue("refId"));
				TransitStopFacility stop = this.schedule.getFacility(stopId);
				// A route may only refer to stops that were read before it.
				if (stop == null) {
					throw new IllegalArgumentException("Route " + this.currentRouteId + " serves the unknown stop " + stopId);
				}
				// adjustOrPutValue puts 1 on the first visit to a stop and adds 1 on each later
				// one, returning the new count. A route serving A, B, A gets the visits 1, 1, 2.
				int visit = this.currentStopVisits.adjustOrPutValue(stopId, 1, 1);
				this.currentStops.add(new TransitRouteStopImpl(stop, parseOffset(atts.getValue("arrivalOffset")),
						parseOffset(atts.getValue("departureOffset")), visit));
			} else if ("link".equals(name)) {
				this.currentLinkIds.add(IdCache.get(atts.getValue("refId")));
			} else if ("departure".equals(name)) {
				String vehicleRef = atts.getValue("vehicleRefId");
				// A departure without a vehicleRefId keeps a null vehicle id.
				this.currentDeparture = new DepartureImpl(IdCache.get(atts.getValue("id")),
						vehicleRef == null ? null : IdCache.get(vehicleRef), Time.parseTime(atts.getValue("departureTime")));
				// The departure is kept in the list so it can be attached at the route's end tag.
				// It is also kept as current, so attribute tags nested in it reach it.
				this.currentDepartures.add(this.currentDeparture);
			} else if ("attribute".equals(name)) {
				this.currentAttributeName = atts.getValue("name");
				this.currentAttributeClass = atts.getValue("class");
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			if ("stopFacility".equals(name)) {
				this.currentStop = null;
			} else if ("transitLine".equals(name)) {
				this.currentLine = null;
			} else if ("description".equals(name)) {
				this.currentDescription = content;
			} else if ("transportMode".equals(name)) {
				// The content is trimmed so surrounding whitespace does not become part of the
				// mode, and interned so routes with the same mode share one string.
				this.currentMode = content.trim().intern();
			} else if ("departure".equals(name)) {
				this.currentDeparture = null;
			} else if ("transitRoute".equals(name)) {
				NetworkRoute netRoute = null;
				// A route with no link tags gets no network route.
				if (!this.currentLinkIds.isEmpty()) {
					int n = this.currentLinkIds.size();
					// The first link is the start, the last is the end, and the rest lie between:
					// 4 links give start 0, links 1 and 2, end 3. With 1 link, Math.min gives
					// subList(0, 0), so start and end are the same link with nothing between. The
					// view is copied because NetworkRouteImpl keeps the list it is given, and
					// currentLinkIds is cleared for the next route.
					netRoute = new NetworkRouteImpl(this.currentLinkIds.get(0),
							new ArrayList<>(this.currentLinkIds.subList(Math.min(1, n - 1), n - 1)),
							this.currentLinkIds.get(n - 1), null);
				}
				TransitRouteImpl route = new TransitRouteImpl(this.currentRouteId, netRoute, this.currentStops,
						this.currentMode, this.currentDescription);
				this.currentRouteAttributes.forEach(route.getAttributes()::putAttribute);
				// addDeparture replaces an earlier departure that has the same id.
				for (DepartureImpl d : this.currentDepartures) {
					route.addDeparture(d);
				}
				this.currentLine.addRoute(route);
				// Cleared so that attribute tags after this route, but still inside the line, go
				// to the line.
				this.currentRouteId = null;
			} else if ("attribute".equals(name)) {
				// A value the converter returns as null is dropped, and the name and class are
				// reset for the next attribute tag.
				Object value = this.attrConverter.convert(this.currentAttributeClass, content);
				if (value != null) {
					putAttribute(this.currentAttributeName, value);
				}
				this.currentAttributeName = null;
				this.currentAttributeClass = null;
			}
		}

		/**
		 * An attribute belongs to the innermost open departure, route, line or stop, else to the
		 * schedule.
		 */
		private void putAttribute(final String name, final Object value) {
			// The checks run from the innermost element outward: a departure lies inside a route
			// and a route inside a line, so the first open one gets the attribute.
			if (this.currentDeparture != null) {
				this.currentDeparture.getAttributes().putAttribute(name, value);
			} else if (this.currentRouteId != null) {
				this.currentRouteAttributes.put(name, value);
			} else if (this.currentLine != null) {
				this.currentLine.getAttributes().putAttribute(name, value);
			} else if (this.currentStop != null) {
				this.currentStop.getAttributes().putAttribute(name, value);
			} else {
				this.schedule.getAttributes().putAttribute(name, value);
			}
		}

		/**
		 * A missing or blank offset is undefined.
		 */
		private static double parseOffset(final String offset) {
			// Time.parseTime returns a nullable Double; null is turned into
			// Time.getUndefinedTime().
			Double time = Time.parseTime(offset);
			return time == null ? Time.getUndefinedTime() : time;
		}
	}

}
