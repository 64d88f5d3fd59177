/*
 * Reads a license from a plain XML file, or from a zip archive by its first entry named with
 * ".xml". A SAX handler gathers the text of each element into a map by tag name and the text of
 * each feature element into a list, and parse then builds the License from them. getLicense
 * returns null until a parse succeeds, and a parse that fails leaves the previously read license
 * in place.
 */
package com.welrania.via.licenses;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a license written by {@link LicenseWriter}. A zip archive is read from its first xml entry.
 *
 */
public class LicenseReader {
	private License license = null;

	public void parse(final String filename) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(filename))) {
			// The extension test ignores case, so ".ZIP" is also opened as an archive.
			if (filename.toLowerCase().endsWith(".zip")) {
				final ZipInputStream zin = new ZipInputStream(in);
				for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
					if (e.getName().toLowerCase().endsWith(".xml")) {
						// Only this entry is read: the zip stream ends at the end of the current
						// entry, and later XML entries are never looked at.
						parse(zin);
						return;
					}
				}
				throw new IOException("No license found in " + filename);
			}
			parse(in);
		}
	}

	private void parse(final InputStream in) throws IOException {
		final LicenseHandler handler = new LicenseHandler();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		// A tag absent from the file yields null for that field; the License is still built.
		this.license = new License(handler.get("name"), handler.get("organisation"), handler.get("validUntil"),
				handler.features, handler.get("signature"), handler.get("key"));
	}

	public License getLicense() {
		return this.license;
	}

	private static class LicenseHandler extends DefaultHandler {
		private final java.util.Map<String, String> values = new java.util.HashMap<>();
		private final List<String> features = new ArrayList<>();
		private final StringBuilder content = new StringBuilder();

		@Override
		public void startElement(final String uri, final String localName, final String qName, final Attributes atts) {
			// Clearing here drops any text an element had before a nested child.
			content.setLength(0);
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			content.append(ch, start, length);
		}

		@Override
		public void endElement(final String uri, final String localName, final String qName) {
			if ("feature".equals(qName)) {
				features.add(content.toString());
			} else if (!"features".equals(qName) && !"license".equals(qName)) {
				// Any other element is stored by tag name wherever it is nested, and a repeated
				// tag keeps its last text.
				values.put(qName, content.toString());
			}
			// Clearing after each end keeps text between sibling elements from leaking into the
			// next value.
			content.setLength(0);
		}

		String get(final String tag) {
			return values.get(tag);
		}
	}
}
