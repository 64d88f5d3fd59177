package com.welrania.utils.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Looks at the start of a file (uncompressed according to its name) to tell if it is XML, and if
 * so, which root element and which DTD or XML schema it declares.
 */
public class FileTypeGuesser {

	/**
	 * Group 1 is a double-quoted and group 2 a single-quoted system id, after SYSTEM or after
	 * PUBLIC and its public id. SYSTEM "dtd/network_v2.dtd" gives "network_v2.dtd".
	 */
	private static final Pattern SYSTEM_ID = Pattern.compile("(?:SYSTEM|PUBLIC\\s+(?:\"[^\"]*\"|'[^']*'))\\s+(?:\"([^\"]*)\"|'([^']*)')");
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private boolean isXml = false;
	private String xmlSystemId = null;
	private String xmlRootElement = null;

	/**
	 * @throws IOException if the file cannot be read
	 */
	public FileTypeGuesser(final String filename) throws IOException {
		try (InputStream in = IOUtils.getBufferedInputStream(filename)) {
			final XMLInputFactory factory = XMLInputFactory.newFactory();
			// The DTD itself is not processed; only the text of its declaration is matched below.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			// Needed so that getAttributeValue can look up attributes by the XSI namespace.
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
			final XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				while (reader.hasNext()) {
					final int event = reader.next();
					if (event == XMLStreamConstants.DTD) {
						final Matcher m = SYSTEM_ID.matcher(reader.getText());
						if (m.find()) {
							this.xmlSystemId = filenameOf(m.group(1) != null ? m.group(1) : m.group(2));
						}
					} else if (event == XMLStreamConstants.START_ELEMENT) {
						this.xmlRootElement = reader.getLocalName();
						// A DOCTYPE system id takes precedence over a schema attribute on the root
						// element.
						if (this.xmlSystemId == null) {
							this.xmlSystemId = schemaOf(reader);
						}
						this.isXml = true;
						// Reading stops at the root element, so the rest of the file is never
						// parsed.
						break;
					}
				}
			} finally {
				reader.close();
			}
		} catch (XMLStreamException e) {
			// not XML, or not well-formed before its root element
			this.isXml = false;
			this.xmlSystemId = null;
			this.xmlRootElement = null;
		}
	}

	/**
	 * The file name of the last schema named by xsi:schemaLocation or
	 * xsi:noNamespaceSchemaLocation, or null.
	 */
	private static String schemaOf(final XMLStreamReader reader) {
		// schemaLocation holds namespace and location pairs; the last token is the location of the
		// last pair. "ns1 a.xsd ns2 b.xsd" gives "b.xsd".
		String location = reader.getAttributeValue(XSI, "schemaLocation");
		if (location == null) {
			location = reader.getAttributeValue(XSI, "noNamespaceSchemaLocation");
		}
		if (location == null || location.isBlank()) {
			return null;
		}
		// Trimmed first, so a leading blank yields no empty first part; the text is not blank, so
		// at least one part exists.
		final String[] parts = location.trim().split("\\s+");
		return filenameOf(parts[parts.length - 1]);
	}

	private static String filenameOf(final String systemId) {
		final String id = systemId.trim();
		// Both separators count, so Windows paths work too. "../dtd/x.dtd" gives "x.dtd"; an id
		// with no separator is returned whole.
		final int idx = Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\'));
		return idx < 0 ? id : id.substring(idx + 1);
	}

	public boolean isXml() {
		return this.isXml;
	}

	/**
	 * @return the file name of the declared DTD or XML schema, e.g. "network_v2.dtd", or null
	 */
	public String getXmlSystemId() {
		return this.xmlSystemId;
	}

	public String getXmlRootElement() {
		return this.xmlRootElement;
	}

}
