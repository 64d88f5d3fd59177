package com.welrania.mistam.events;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.json.Json;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads an events file like {@link MatsimEventsReader}, with the faster streaming parser, and
 * counts the events it had to skip because their time or numbers could not be read. Besides XML it
 * reads, plain or compressed, {@code .ndjson} files (one JSON object a line, its fields being the
 * attributes of the XML event) and the old tab-separated {@code .txt} format (columns T_GBL,
 * VEH_ID, LINK_ID and DESCRIPTION, "actstart home" for an activity start of type home; the vehicle
 * is also the person).
 */
public class FastMatsimEventsReader {

	private ProgressObserver progressObserver = null;
	/**
	 * Replaced on each read, so the unparseable count refers to the last file only.
	 */
	private EventCreator creator = null;

	/**
	 * The observer is told the number of events read so far, every thousand events.
	 */
	public void setProgressObserver(final ProgressObserver progressObserver) {
		this.progressObserver = progressObserver;
	}

	/**
	 * @param reporter is told how far the file has been read; may be null
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML or JSON; the
	 *         events before the fault have been handed on
	 */
	public void streamEventsFromFile(final String filename, final EventsDistributor events,
			final FilePositionReporter reporter) throws UncheckedIOException {
		// Made before reading starts, so the unparseable count also covers events read before a
		// failure.
		this.creator = new EventCreator(events, this.progressObserver);
		final boolean ndjson = IOUtils.hasFileEnding(filename, ".ndjson");
		// Every other file ending is read as XML.
		if (!ndjson && !IOUtils.hasFileEnding(filename, ".txt")) {
			new EventsXmlParser(this.creator).parse(filename, reporter);
			return;
		}
		try (BufferedReader reader = IOUtils.getBufferedReader(filename, StandardCharsets.UTF_8, reporter)) {
			if (ndjson) {
				readNdjson(reader);
			} else {
				readTxt(reader);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read " + filename, e);
		}
	}

	private void readNdjson(final BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			// A fresh attributes object for each line, so fields of one event never carry over to
			// the next.
			final AttributesImpl atts = new AttributesImpl();
			// Each field is added as text, so the creator parses numbers the same way as XML
			// attributes.
			Json.forEachField(Json.parse(line), (name, value) -> add(atts, name, value.asText()));
			this.creator.handleEvent(atts);
		}
	}

	private void readTxt(final BufferedReader reader) throws IOException {
		// The first line is the header. Columns are found by name, so their order may vary.
		final List<String> header = Arrays.asList(reader.readLine().split("\t"));
		final int time = header.indexOf("T_GBL");
		final int vehicle = header.indexOf("VEH_ID");
		final int link = header.indexOf("LINK_ID");
		final int description = header.indexOf("DESCRIPTION");
		String line;
		while ((line = reader.readLine()) != null) {
			final String[] columns = line.split("\t");
			final AttributesImpl atts = new AttributesImpl();
			String type = columns[description];
			// Example: "actstart home" gives actType "home" and type "actstart". Other
			// descriptions are used whole as the type.
			if (type.startsWith("actstart ") || type.startsWith("actend ")) {
				add(atts, "actType", type.substring(type.indexOf(' ') + 1));
				type = type.substring(0, type.indexOf(' '));
			}
			add(atts, "type", type);
			add(atts, "time", columns[time]);
			add(atts, "person", columns[vehicle]);
			add(atts, "vehicle", columns[vehicle]);
			add(atts, "link", columns[link]);
			this.creator.handleEvent(atts);
		}
	}

	private static void add(final AttributesImpl atts, final String name, final String value) {
		// Empty namespace; the local and qualified names are the same, so pollutants() finds the
		// name either way.
		atts.addAttribute("", name, name, "CDATA", value);
	}

	/**
	 * The number of events skipped in the last read because they could not be parsed.
	 */
	public long getNumberOfUnparseableEvents() {
		// Zero before any read.
		return this.creator == null ? 0 : this.creator.getNumberOfUnparseableEvents();
	}

	private static class EventsXmlParser extends FastAbstractXmlParser {
		private final EventCreator creator;

		EventsXmlParser(final EventCreator creator) {
			this.creator = creator;
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			// Only <event> elements are handled; the root and all other tags are ignored.
			if (EventCreator.EVENT.equals(name)) {
				this.creator.handleEvent(atts);
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
		}
	}

}
