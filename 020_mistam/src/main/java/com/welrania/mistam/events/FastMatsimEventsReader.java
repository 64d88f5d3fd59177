package com.welrania.mistam.events;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Reads an events file like {@link MatsimEventsReader}, with the faster streaming parser, and
 * counts the events it had to skip because their time or numbers could not be read.
 */
public class FastMatsimEventsReader {

	private ProgressObserver progressObserver = null;
	private EventCreator creator = null;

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
		this.creator = new EventCreator(events, this.progressObserver);
		new EventsXmlParser(this.creator).parse(filename, reporter);
	}

	/**
	 * The number of events skipped in the last read because they could not be parsed.
	 */
	public long getNumberOfUnparseableEvents() {
		return this.creator == null ? 0 : this.creator.getNumberOfUnparseableEvents();
	}

	private static class EventsXmlParser extends FastAbstractXmlParser {
		private final EventCreator creator;

		EventsXmlParser(final EventCreator creator) {
			this.creator = creator;
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			if (EventCreator.EVENT.equals(name)) {
				this.creator.handleEvent(atts);
			}
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
		}
	}

}
