package com.welrania.mistam.population;

import com.welrania.mistam.routes.NetworkRouteImpl;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.coords.CoordImpl;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads a population (plans) file, plain or compressed, one person at a time: each person is
 * handed on when its element ends, so the whole population is never held in memory. Activities
 * may be written "act" or "activity"; routes are read only when of type "links".
 */
public class MatsimPopulationReader {

	public void streamFromFile(final String filename, final Consumer<Person> consumer)
			throws UncheckedIOException {
		streamFromFile(filename, consumer, null);
	}

	/**
	 * @param reporter is told how far the file has been read; may be null
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML
	 */
	public void streamFromFile(final String filename, final Consumer<Person> consumer,
			final FilePositionReporter reporter) throws UncheckedIOException {
		new PopulationXmlParser(consumer).parse(filename, reporter);
	}

	private static class PopulationXmlParser extends FastAbstractXmlParser {
		private final Consumer<Person> consumer;

		/**
		 * Only one person, plan and leg are open at a time. Each is cleared at its end tag, so
		 * elements outside them are ignored.
		 */
		private Person currentPerson = null;
		private Plan currentPlan = null;
		private Leg currentLeg = null;
		/**
		 * Kept until the route's end tag, because the link list arrives only then, as content.
		 */
		private Attributes routeAtts = null;

		PopulationXmlParser(final Consumer<Person> consumer) {
			this.consumer = consumer;
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			switch (name) {
				case "person":
					this.currentPerson = new Person(IdCache.get(atts.getValue("id")));
					break;
				case "plan":
					startPlan(atts);
					break;
				case "act":
				case "activity":
					// Activities outside a plan are skipped.
					if (this.currentPlan != null) {
						this.currentPlan.getPlanElements().add(createActivity(atts));
					}
					break;
				case "leg":
					if (this.currentPlan != null) {
						this.currentLeg = new Leg(string(atts, "mode"), time(atts, "trav_time"));
						this.currentPlan.getPlanElements().add(this.currentLeg);
					}
					break;
				case "route":
					// Copied because a SAX parser may reuse its Attributes object once startTag
					// returns.
					this.routeAtts = new AttributesImpl(atts);
					break;
				default:
					break;
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			switch (name) {
				case "person":
					// Handed on once all of the person's plans are read. The reader then drops its
					// reference, so memory holds one person at a time.
					this.consumer.accept(this.currentPerson);
					this.currentPerson = null;
					break;
				case "plan":
					this.currentPlan = null;
					break;
				case "leg":
					this.currentLeg = null;
					break;
				case "route":
					// Routes of other types, and routes outside a leg, are dropped, so the leg's
					// route stays null.
					if (this.currentLeg != null && "links".equals(this.routeAtts.getValue("type"))) {
						this.currentLeg.setRoute(createNetworkRoute(this.routeAtts, content));
					}
					this.routeAtts = null;
					break;
				default:
					break;
			}
		}

		/**
		 * A plan marked selected="yes" becomes the selected one; without such a mark the first plan
		 * is.
		 */
		private void startPlan(final Attributes atts) {
			this.currentPlan = new Plan();
			// The first plan is selected at once, and any later plan marked selected="yes"
			// replaces it. With several marked, the last one wins.
			if ("yes".equals(atts.getValue("selected")) || this.currentPerson.getSelectedPlan() == null) {
				this.currentPerson.setSelectedPlan(this.currentPlan);
			}
		}

		private static Activity createActivity(final Attributes atts) {
			String x = atts.getValue("x");
			String y = atts.getValue("y");
			CoordImpl coord = null;
			if (x != null && y != null) {
				coord = new CoordImpl(Double.parseDouble(x), Double.parseDouble(y));
			}
			String facility = atts.getValue("facility");
			// max_dur wins. dur is read only when max_dur is missing, blank or "undefined".
			double duration = time(atts, "max_dur");
			if (Double.isNaN(duration)) {
				duration = time(atts, "dur");
			}
			return new Activity(string(atts, "type"), coord, facility == null ? null : IdCache.get(facility),
					time(atts, "start_time"), time(atts, "end_time"), duration);
		}

		/**
		 * The content lists all links of the route, start and end link included; a route on one
		 * link lists it once. Without content the start and end link come from the attributes.
		 */
		private static NetworkRouteImpl createNetworkRoute(final Attributes atts, final String content) {
			List<Id> ids = new ArrayList<>();
			// split gives a leading empty string when the content starts with whitespace, and it
			// is skipped. For example, " 1 2 3" gives 1, 2, 3.
			for (String linkId : content.split("\\s+")) {
				if (!linkId.isEmpty()) {
					ids.add(IdCache.get(linkId));
				}
			}
			String vehicle = atts.getValue("vehicleRefId");
			Id vehicleId = vehicle == null ? null : IdCache.get(vehicle);
			// With empty content, the start and end come from start_link and end_link, with no
			// links between them.
			if (ids.isEmpty()) {
				return new NetworkRouteImpl(IdCache.get(atts.getValue("start_link")), ids,
						IdCache.get(atts.getValue("end_link")), vehicleId);
			}
			Id start = ids.get(0);
			Id end = ids.get(ids.size() - 1);
			// For example, links 1 2 3 4 give start 1, between 2 3 and end 4. One link gives start
			// equal to end, and two give nothing between. The copy stops the route from holding a
			// view of the whole list.
			List<Id> between = ids.size() > 2 ? new ArrayList<>(ids.subList(1, ids.size() - 1)) : new ArrayList<>();
			return new NetworkRouteImpl(start, between, end, vehicleId);
		}

		private static String string(final Attributes atts, final String name) {
			String value = atts.getValue(name);
			return value == null ? null : StringCache.get(value);
		}

		/**
		 * @return the time in seconds, NaN if the attribute is missing, blank or "undefined"
		 */
		private static double time(final Attributes atts, final String name) {
			String value = atts.getValue(name);
			// A null from Time.parseTime is mapped to NaN, the same as "undefined".
			Double time = "undefined".equals(value) ? null : Time.parseTime(value);
			return time == null ? Double.NaN : time;
		}
	}

}
