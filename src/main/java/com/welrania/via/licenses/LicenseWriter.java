/*
 * Writes one License as a small UTF-8 XML document. It starts with the XML declaration and then a
 * license element holding name, organisation, validUntil, a features list, signature and key. The
 * file is opened in the constructor and closed by write, so each instance writes one license only.
 */
package com.welrania.via.licenses;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Helper class to write license information to disk 
 * 
 *
 */
public class LicenseWriter {
	/** Newline */
	protected static final String NL = "\n";

	/** Specify the encoding of the file in writeXmlHead if changing */
	/** charset UTF-8 */
	public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

	private final BufferedWriter writer;

	public LicenseWriter(String filename) throws FileNotFoundException,
			IOException {
		// Opening the file here creates or truncates it at once, even if write is never called.
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename),
				CHARSET_UTF8));
	}

	/**
	 * Writes the given license object to the file.
	 * 
	 * @param license
	 * @throws IOException 
	 */
	public void write(final License license) throws IOException {
		try {
			writeXmlHead();
			writeStartTag("license");

			writeStartTag("name");
			writeContent(license.getName());
			writeEndTag("name");

			writeStartTag("organisation");
			writeContent(license.getOrganisation());
			writeEndTag("organisation");

			writeStartTag("validUntil");
			writeContent(license.getValidUntil());
			writeEndTag("validUntil");

			writeStartTag("features");
			for (String feature : license.getFeatures()) {
				writeStartTag("feature");
				writeContent(feature);
				writeEndTag("feature");
			}
			writeEndTag("features");

			writeStartTag("signature");
			writeContent(license.getSignature());
			writeEndTag("signature");

			writeStartTag("key");
			writeContent(license.getKey());
			writeEndTag("key");

			writeEndTag("license");
		} finally {
			// Closing flushes the buffered text to the file, even when a write step throws. Any
			// later write call fails on the closed stream.
			writer.close();
		}
	}

	private void writeXmlHead() throws IOException {
		// The declared encoding must match CHARSET_UTF8 used by the constructor.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	private void writeStartTag(String tagname) throws IOException {
		// Each start tag begins a new line, so end tags follow their content on the same line, as
		// in "<name>Ann</name>".
		writer.write(NL);
		writer.write("<" + tagname + ">");
	}
	
	private void writeContent(String content) throws IOException {
		// Ampersands are replaced first so the entities added by later replacements are not
		// escaped again. For example, a<b&c becomes a&lt;b&amp;c. A null value throws
		// NullPointerException here.
		if (content.contains("&") || content.contains("<") || content.contains("\"")) {
			writer.write(content.replace("&", "&amp;")
								.replace("\"", "&quot;")
								.replace("<", "&lt;"));
		}
		else {
			writer.write(content);
		}
	}

	private void writeEndTag(String tagname) throws IOException {
		writer.write("</" + tagname + ">");
	}
}
