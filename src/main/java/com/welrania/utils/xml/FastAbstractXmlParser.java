package com.welrania.utils.xml;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Streaming XML parser without validation: subclasses get each element through
 * {@link #startTag} and {@link #endTag}. Parsing can be paused from within a handler
 * ({@link #pauseParsing()}) and continued later ({@link #continueParsing()}), so a document can
 * be read piece by piece. The DOCTYPE's DTD file name is handed to {@link #setDoctype(String)}
 * before the root element. External DTDs are read as {@link #setDtdResolution} says.
 */
public abstract class FastAbstractXmlParser implements XmlTagHandler {

	/** How external DTDs are found. */
	public enum DtdResolution {
		/** External DTDs are not read; entities they declare stay unknown. */
		NONE,
		/** A DTD shipped with the program is used; others are not read. */
		LOCAL_FIRST
	}

	/**
	 * Static, so one setting applies to every parser in the process, including AbstractXmlParser
	 * through DtdResolver. volatile makes a change seen by parsers on other threads. NONE until
	 * someone sets it.
	 */
	private static volatile DtdResolution dtdResolution = DtdResolution.NONE;

	private static final Pattern SYSTEM_ID = Pattern.compile("(?:SYSTEM|PUBLIC\\s+(?:\"[^\"]*\"|'[^']*'))\\s+(?:\"([^\"]*)\"|'([^']*)')");

	/**
	 * Reads a small part of a file, such as an event handler passed to the parser.
	 */
	public abstract static class FastXmlTagHandler implements XmlTagHandler {

		protected final FastAbstractXmlParser parser;

		protected FastXmlTagHandler(final FastAbstractXmlParser parser) {
			this.parser = parser;
		}

	}

	private final Stack<String> context = new Stack<>();
	private final List<StringBuilder> contents = new ArrayList<>();
	/**
	 * Non-null from start until finish. A paused parse keeps it open for continueParsing.
	 */
	private XMLStreamReader reader = null;
	/**
	 * Closed by finish only when this parser opened it (parse by file name).
	 */
	private AutoCloseable source = null;
	private boolean paused = false;
	private boolean skip = false;
	private String doctype = null;

	public static void setDtdResolution(final DtdResolution resolution) {
		dtdResolution = resolution;
	}

	public static DtdResolution getDtdResolution() {
		return dtdResolution;
	}

	/**
	 * Called with the file name of the document's DTD (e.g. "network_v1.dtd") before the root
	 * element; not called for a document without DOCTYPE.
	 */
	protected void setDoctype(final String doctype) {
		this.doctype = doctype;
	}

	public String getDoctype() {
		return this.doctype;
	}

	/**
	 * Reads the file, uncompressing it according to its name (see {@link IOUtils}).
	 *
	 * @throws UncheckedIOException if the file cannot be read or is no well-formed XML
	 */
	public void parse(final String filename) {
		parse(filename, null);
	}

	/**
	 * @param reporter is told how far the file has been read; may be null
	 */
	public void parse(final String filename, final FilePositionReporter reporter) {
		final InputStream in;
		try {
			in = IOUtils.getBufferedInputStream(filename, reporter);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not open " + filename, e);
		}
		// The file name doubles as the StAX system id, so relative DTD references resolve against
		// it.
		start(in, filename, () -> createFactory().createXMLStreamReader(filename, in));
	}

	/**
	 * Reads the stream; it is not closed.
	 */
	public void parse(final InputStream stream) {
		// No source is handed over, so the caller's stream is never closed here.
		start(null, null, () -> createFactory().createXMLStreamReader(stream));
	}

	/**
	 * Reads the characters; the reader is not closed.
	 */
	public void parse(final Reader characters) {
		start(null, null, () -> createFactory().createXMLStreamReader(characters));
	}

	/**
	 * Stops parsing after the current tag; {@link #parse} or {@link #continueParsing()} then
	 * returns.
	 */
	public void pauseParsing() {
		// The flag is checked before each event, so parsing stops once the current handler
		// returns.
		this.paused = true;
	}

	/**
	 * Called from {@link #startTag}: the content of the current element is passed over; only its
	 * end tag is reported, with empty content.
	 */
	public void skipElement() {
		// The flag is consumed right after startTag returns. Set anywhere else, it stays set and
		// skips the next element that starts.
		this.skip = true;
	}

	/**
	 * Continues a paused parse until the document ends or it is paused again. Does nothing when
	 * the document has been read.
	 */
	public void continueParsing() throws IOException {
		// finish nulls the reader, so this is a no-op after the document ended or failed.
		if (this.reader == null) {
			return;
		}
		try {
			run();
		} catch (UncheckedIOException e) {
			// run reports XMLStreamException wrapped in UncheckedIOException; this turns it back
			// into a checked IOException. Other runtime exceptions from handlers pass through
			// unchanged.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		}
	}

	private interface ReaderCreator {
		XMLStreamReader create() throws XMLStreamException;
	}

	/**
	 * @param source what is closed when the document has been read; null for nothing
	 */
	private void start(final AutoCloseable source, final String name, final ReaderCreator creator) {
		// Clears buffers and stack so nothing from an earlier parse reaches this one's handlers.
		this.context.clear();
		this.contents.clear();
		this.doctype = null;
		this.source = source;
		try {
			this.reader = creator.create();
		} catch (XMLStreamException e) {
			// run and finish never see this source, so it is closed here before rethrowing.
			closeSource();
			throw new UncheckedIOException("Could not read " + (name == null ? "the XML document" : name), e);
		}
		run();
	}

	private static XMLInputFactory createFactory() {
		final XMLInputFactory factory = XMLInputFactory.newFactory();
		// Namespace aware so getLocalName gives names without prefix.
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		// Coalescing joins adjacent text and CDATA into one event per run of text.
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		// DTD support with entity replacement expands entities the DTD declares. The resolver
		// below decides whether an external DTD is read at all.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		factory.setXMLResolver((publicId, systemId, baseUri, namespace) -> {
			try {
				return DtdResolver.open(systemId);
			} catch (IOException e) {
				throw new XMLStreamException("Could not read DTD " + systemId, e);
			}
		});
		return factory;
	}

	private void run() {
		// Cleared so continueParsing resumes after a pause.
		this.paused = false;
		final XMLStreamReader r = this.reader;
		try {
			while (!this.paused && r.hasNext()) {
				switch (r.next()) {
				case XMLStreamConstants.DTD:
					// The DTD event's text is the whole DOCTYPE declaration; the regex pulls the
					// system id out of it. A DOCTYPE without one leaves doctype null.
					final Matcher m = SYSTEM_ID.matcher(r.getText());
					if (m.find()) {
						setDoctype(DtdResolver.getFilename(m.group(1) != null ? m.group(1) : m.group(2)));
					}
					break;
				case XMLStreamConstants.START_ELEMENT:
					final String name = r.getLocalName();
					final AttributesImpl atts = new AttributesImpl();
					for (int i = 0; i < r.getAttributeCount(); i++) {
						final String prefix = r.getAttributePrefix(i);
						final String local = r.getAttributeLocalName(i);
						// Rebuilds the prefixed qName that SAX-style handlers expect.
						final String qName = prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
						atts.addAttribute(r.getAttributeNamespace(i), local, qName, "CDATA", r.getAttributeValue(i));
					}
					// Same order as the SAX parser: buffer first, then startTag with the parent
					// context, then push.
					this.contents.add(new StringBuilder());
					startTag(name, atts, this.context);
					this.context.push(name);
					if (this.skip) {
						this.skip = false;
						// depth counts open elements inside the skipped one and reaches 0 at its
						// own end tag. Text, comments and a pending pause are passed over until
						// then.
						for (int depth = 1; depth > 0; ) {
							final int event = r.next();
							if (event == XMLStreamConstants.START_ELEMENT) {
								depth++;
							} else if (event == XMLStreamConstants.END_ELEMENT) {
								depth--;
							}
						}
						this.context.pop();
						// The skipped element's buffer is dropped, and endTag gets empty content.
						this.contents.remove(this.contents.size() - 1);
						endTag(name, "", this.context);
					}
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA:
				case XMLStreamConstants.SPACE:
					// SPACE events are kept too; the content is trimmed only at the end tag.
					if (!this.contents.isEmpty()) {
						this.contents.get(this.contents.size() - 1).append(r.getTextCharacters(), r.getTextStart(), r.getTextLength());
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					this.context.pop();
					final String content = this.contents.remove(this.contents.size() - 1).toString().trim();
					endTag(r.getLocalName(), content, this.context);
					break;
				default:
					break;
				}
			}
			// A pause with events left keeps reader and source open. Only a finished document
			// closes them.
			if (!r.hasNext()) {
				finish();
			}
		} catch (XMLStreamException e) {
			// Any failure, including one thrown by a handler, closes reader and source. A later
			// continueParsing then does nothing.
			finish();
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			finish();
			throw e;
		}
	}

	private void finish() {
		try {
			// Closing an XMLStreamReader does not close the input it reads, so closeSource is
			// still needed.
			this.reader.close();
		} catch (XMLStreamException e) {
			// the source is closed below
		}
		this.reader = null;
		closeSource();
	}

	private void closeSource() {
		try {
			if (this.source != null) {
				this.source.close();
			}
		} catch (Exception e) {
			throw new UncheckedIOException(e);
		} finally {
			// Nulled even when close throws, so the source is never closed twice.
			this.source = null;
		}
	}

}
