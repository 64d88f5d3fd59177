package com.welrania.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the external DTD of a document, as {@link FastAbstractXmlParser#setDtdResolution} asks.
 * Local copies are the resources "/dtd/&lt;file name&gt;" on the class path; no DTD is read from the network.
 */
final class DtdResolver {

	private static final Logger log = LogManager.getLogger(DtdResolver.class);

	private DtdResolver() {
	}

	/**
	 * @return the file name of a system id: "http://host/dtd/network_v1.dtd" gives
	 *         "network_v1.dtd"
	 */
	static String getFilename(final String systemId) {
		if (systemId == null) {
			return null;
		}
		// getFilename accepts both separators, so "C:\dtd\network_v1.dtd" also gives
		// "network_v1.dtd". Surrounding white space is dropped first.
		final String id = systemId.trim();
		final int idx = Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\'));
		return idx < 0 ? id : id.substring(idx + 1);
	}

	/**
	 * @return the DTD's content; an empty stream when the DTD is not read
	 */
	static InputStream open(final String systemId) throws IOException {
		// With NONE, or without a system id, an empty stream lets parsing go on without the DTD.
		if (systemId == null || FastAbstractXmlParser.getDtdResolution() == FastAbstractXmlParser.DtdResolution.NONE) {
			return empty();
		}
		final String filename = getFilename(systemId);
		// Only the file name is used for the lookup, so every system id ending in the same name
		// maps to the same local copy.
		final InputStream local = DtdResolver.class.getResourceAsStream("/dtd/" + filename);
		if (local != null) {
			return local;
		}
		// Entities declared in the missing DTD stay unknown to the parser.
		log.warn("No local copy of " + filename + "; the document is read without it");
		return empty();
	}

	private static InputStream empty() {
		return new ByteArrayInputStream(new byte[0]);
	}

}
