/*
 * Builds a NetworkChangeEvents list by streaming an XML file through ChangeEventsXmlParser. Each
 * networkChangeEvent start tag opens a NetworkChangeEvent with its parsed start time, and the
 * link, flowCapacity, freespeed and lanes tags fill that open event. The end tag appends the event
 * to the list and clears it, so events keep the order of the file. Child tags rely on the open
 * event, so they must appear inside a networkChangeEvent element.
 */
package com.welrania.mistam.networkchangeevents;

import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.Change;
import com.welrania.mistam.networkchangeevents.NetworkChangeEvent.ChangeType;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Reads a network change events file, plain or compressed: {@code <networkChangeEvent
 * startTime="..."><link refId="..."/><freespeed type="absolute" value="..."/></networkChangeEvent>}.
 * Change types are "absolute", "scaleFactor" and "offset".
 */
public class NetworkChangeEventsReader {

	/**
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML
	 * @throws IllegalArgumentException for an unknown change type or a start time that is no time
	 */
	public NetworkChangeEvents readFile(final String filename) throws UncheckedIOException {
		NetworkChangeEvents events = new NetworkChangeEvents();
		new ChangeEventsXmlParser(events).parse(filename);
		return events;
	}

	private static class ChangeEventsXmlParser extends FastAbstractXmlParser {
		private final NetworkChangeEvents events;
		/**
		 * The event whose child tags are being read; it is null between networkChangeEvent
		 * elements.
		 */
		private NetworkChangeEvent currentEvent = null;

		ChangeEventsXmlParser(final NetworkChangeEvents events) {
			this.events = events;
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			switch (name) {
				case "networkChangeEvent":
					this.currentEvent = new NetworkChangeEvent(Time.parseTime(atts.getValue("startTime")));
					break;
				case "link":
					this.currentEvent.addLinkId(IdCache.get(atts.getValue("refId")));
					break;
				// A second tag of the same kind within one event replaces the change set by the
				// earlier tag.
				case "flowCapacity":
					this.currentEvent.setFlowCapacityChange(change(atts));
					break;
				case "freespeed":
					this.currentEvent.setFreespeedChange(change(atts));
					break;
				case "lanes":
					this.currentEvent.setLanesChange(change(atts));
					break;
				default:
					break;
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			// Only the event element needs handling at its end, because each child tag does all
			// its work in startTag.
			if ("networkChangeEvent".equals(name)) {
				this.events.addEvent(this.currentEvent);
				this.currentEvent = null;
			}
		}

		/**
		 * Maps the file's type names onto ChangeType; for example, type="scaleFactor" value="0.5"
		 * gives FACTOR 0.5. The value is parsed before the type is checked, so a malformed number
		 * throws NumberFormatException even when the type is also unknown.
		 */
		private static Change change(final Attributes atts) {
			String type = atts.getValue("type");
			double value = Double.parseDouble(atts.getValue("value"));
			switch (type) {
				case "absolute":
					return new Change(ChangeType.ABSOLUTE, value);
				case "scaleFactor":
					return new Change(ChangeType.FACTOR, value);
				case "offset":
					return new Change(ChangeType.OFFSET, value);
				default:
					throw new IllegalArgumentException("Unknown change type " + type);
			}
		}
	}

}
