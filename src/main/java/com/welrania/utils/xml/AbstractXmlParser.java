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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * SAX based XML parser: subclasses get each element through {@link #startTag} and
 * {@link #endTag}. By default the document is validated against its DTD (validation problems are
 * logged, not thrown) and parsed namespace aware. The DOCTYPE's DTD file name is handed to
 * {@link #setDoctype(String)}. External DTDs are read as
 * {@link FastAbstractXmlParser#setDtdResolution} says.
 */
public abstract class AbstractXmlParser implements XmlTagHandler {

	/**
	 * Shared by every parser instance; validation problems and warnings from all documents go to
	 * this logger.
	 */
	private static final Logger log = LogManager.getLogger(AbstractXmlParser.class);
	/**
	 * schemaOf looks attributes up by this namespace URI, so it only finds them when parsing is
	 * namespace aware.
	 */
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private boolean validating = true;
	private boolean namespaceAware = true;
	private String doctype = null;

	public void setValidating(final boolean validating) {
		this.validating = validating;
	}

	public void setNamespaceAware(final boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	/**
	 * Called with the file name of the document's DTD (e.g. "network_v1.dtd") before the root
	 * element; for a document without DOCTYPE, with the file name of the XML schema its root
	 * element names (e.g. "counts_v1.xsd"), if any.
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
		// The stream is closed even when parsing throws. The stream and reader overloads leave
		// closing to the caller.
		try (InputStream in = IOUtils.getBufferedInputStream(filename, reporter)) {
			final InputSource source = new InputSource(in);
			// The system id lets relative references in the document resolve against the file.
			source.setSystemId(filename);
			parse(source);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read " + filename, e);
		}
	}

	/**
	 * Reads the stream; it is not closed.
	 */
	public void parse(final InputStream stream) {
		parse(new InputSource(stream));
	}

	/**
	 * Reads the characters; the reader is not closed.
	 */
	public void parse(final Reader characters) {
		parse(new InputSource(characters));
	}

	private void parse(final InputSource source) {
		// Reset so a reused parser never reports the previous document's DTD. startElement also
		// relies on null here to decide whether to look for a schema instead.
		this.doctype = null;
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(this.validating);
			factory.setNamespaceAware(this.namespaceAware);
			// A new handler per parse, so the element stack, text buffers and problem count always
			// start empty.
			final Handler handler = new Handler();
			final SAXParser parser = factory.newSAXParser();
			// Without this property startDTD is never called, and a DOCTYPE's DTD name would not
			// reach setDoctype.
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			// The handler also receives errors and entity lookups, so external DTDs are read
			// through DtdResolver.
			parser.parse(source, handler);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			// Malformed XML reaches here as a SAXException, because the default fatal error
			// handling throws. So every parse failure ends as UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	private class Handler extends DefaultHandler2 {
		/**
		 * Names of the open elements. An element's own name is pushed only after startTag and
		 * popped before endTag, so handlers never see it in the context.
		 */
		private final Stack<String> context = new Stack<>();
		/**
		 * One text buffer per open element, innermost last. During startTag it holds one entry
		 * more than context.
		 */
		private final List<StringBuilder> contents = new ArrayList<>();
		private int validationProblems = 0;

		/**
		 * The DTD's file name is recorded before the root element starts.
		 */
		@Override
		public void startDTD(final String name, final String publicId, final String systemId) {
			// A DOCTYPE with only an internal subset has no system id. It leaves doctype null, so
			// the root element's schema can still be used.
			if (systemId != null) {
				setDoctype(DtdResolver.getFilename(systemId));
			}
		}

		@Override
		public InputSource resolveEntity(final String name, final String publicId, final String baseURI,
				final String systemId) throws IOException {
			// Called for every external entity, not only DTDs. DtdResolver never returns null
			// here; when nothing is read it gives an empty stream, and parsing goes on.
			final InputSource source = new InputSource(DtdResolver.open(systemId));
			source.setSystemId(systemId);
			return source;
		}

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes atts) {
			// Without namespace awareness localName is empty, so the prefixed qName is used
			// instead.
			final String name = localName == null || localName.isEmpty() ? qName : localName;
			// Only the root element is checked, and only when no DOCTYPE set the name already.
			if (this.context.isEmpty() && getDoctype() == null) {
				final String schema = schemaOf(atts);
				if (schema != null) {
					setDoctype(DtdResolver.getFilename(schema));
				}
			}
			this.contents.add(new StringBuilder());
			startTag(name, atts, this.context);
			this.context.push(name);
		}

		/**
		 * The last location named by xsi:schemaLocation or xsi:noNamespaceSchemaLocation, or null.
		 */
		private String schemaOf(final Attributes atts) {
			// schemaLocation wins over noNamespaceSchemaLocation when both are present.
			String location = atts.getValue(XSI, "schemaLocation");
			if (location == null) {
				location = atts.getValue(XSI, "noNamespaceSchemaLocation");
			}
			if (location == null || location.isBlank()) {
				return null;
			}
			// schemaLocation holds namespace/location pairs, so the last token is a location. "ns
			// loc/counts_v1.xsd" gives "loc/counts_v1.xsd"; with several pairs only the last one
			// counts. The location is not blank, so the split has at least one part.
			final String[] parts = location.trim().split("\\s+");
			return parts[parts.length - 1];
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			// Guards against text reported while no element is open.
			if (!this.contents.isEmpty()) {
				this.contents.get(this.contents.size() - 1).append(ch, start, length);
			}
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) {
			final String name = localName == null || localName.isEmpty() ? qName : localName;
			// Popped before endTag so the context excludes the closing element, as it did in
			// startTag.
			this.context.pop();
			endTag(name, this.contents.remove(this.contents.size() - 1).toString().trim(), this.context);
		}

		@Override
		public void warning(final SAXParseException e) {
			log.warn(e.getMessage());
		}

		/**
		 * Validation problems are logged, the first few in full.
		 */
		@Override
		public void error(final SAXParseException e) {
			// Every problem is counted, but only the first five are logged. Parsing continues
			// either way.
			this.validationProblems++;
			if (this.validationProblems <= 5) {
				log.warn("line " + e.getLineNumber() + ": " + e.getMessage());
			}
		}
	}

}
