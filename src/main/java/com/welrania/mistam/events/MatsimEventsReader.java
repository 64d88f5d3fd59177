package com.welrania.mistam.events;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.xml.AbstractXmlParser;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Reads an events file ({@code <events><event time=".." type=".." .../></events>}, plain or
 * compressed) with a SAX parser and hands each event to a distributor as it is read. The
 * {@code .ndjson} and {@code .txt} forms are read as {@link FastMatsimEventsReader} reads them.
 */
public class MatsimEventsReader {

	private ProgressObserver progressObserver = null;

	/**
	 * The observer is told the number of events read so far, every thousand events.
	 */
	public void setProgressObserver(final ProgressObserver progressObserver) {
		this.progressObserver = progressObserver;
	}

	/**
	 * @param reporter is told how far the file has been read; may be null
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML; the events
	 *         before the fault have been handed on
	 */
	public void streamEventsFromFile(final String filename, final EventsDistributor events,
			final FilePositionReporter reporter) throws UncheckedIOException {
		// The choice rests on the file ending alone. The observer is passed on so that progress
		// still reaches it on the non-XML path.
		if (IOUtils.hasFileEnding(filename, ".ndjson") || IOUtils.hasFileEnding(filename, ".txt")) {
			FastMatsimEventsReader reader = new FastMatsimEventsReader();
			reader.setProgressObserver(this.progressObserver);
			reader.streamEventsFromFile(filename, events, reporter);
			return;
		}
		// Each event goes to the distributor while parsing, not after. A fault part-way leaves the
		// earlier events already handled.
		new EventsXmlParser(new EventCreator(events, this.progressObserver)).parse(filename, reporter);
	}

	private static class EventsXmlParser extends AbstractXmlParser {
		private final EventCreator creator;

		EventsXmlParser(final EventCreator creator) {
			this.creator = creator;
			// The file is not checked against a DTD or schema.
			setValidating(false);
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			// Only event elements carry data. The enclosing events element and all end tags are
			// ignored.
			if (EventCreator.EVENT.equals(name)) {
				this.creator.handleEvent(atts);
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
		}
	}

}
