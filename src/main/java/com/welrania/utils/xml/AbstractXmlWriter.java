package com.welrania.utils.xml;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes XML to {@link #writer}, which subclasses set before writing. Text and attribute values
 * are escaped. With pretty printing, nested tags are indented by tabs; in any case each tag
 * starts on a new line, and an element's text stays on the line of its start tag.
 */
public abstract class AbstractXmlWriter {

	/**
	 * Must be set before any write method is called.
	 */
	protected BufferedWriter writer = null;

	private boolean prettyPrint = false;
	/**
	 * Number of start tags written and not yet closed; sets the tab count when pretty printing.
	 */
	private int depth = 0;
	/** a start tag has been written whose line is not yet ended */
	private boolean openLine = false;

	public void setPrettyPrint(final boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	/**
	 * The declaration always says UTF-8, so the writer a subclass sets must encode that way.
	 */
	public void writeXmlHead() throws IOException {
		this.writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	/**
	 * Writes &lt;!DOCTYPE rootTag SYSTEM "dtdUrl"&gt;.
	 */
	public void writeDoctype(final String rootTag, final String dtdUrl) throws IOException {
		// rootTag and dtdUrl are written as given, without escaping.
		this.writer.write("<!DOCTYPE " + rootTag + " SYSTEM \"" + dtdUrl + "\">\n\n");
	}

	/**
	 * Writes the start tag of the root element, declaring the XML schema it follows.
	 */
	public void writeRootTagWithXsd(final String rootTag, final XmlAttributes attributes, final String xsdUrl)
			throws IOException {
		final int slash = xsdUrl.lastIndexOf('/');
		final String namespace = slash < 0 ? xsdUrl : xsdUrl.substring(0, slash);
		final XmlAttributes atts = new XmlAttributes()
				.add("xmlns", namespace)
				.add("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
				.add("xsi:schemaLocation", namespace + " " + xsdUrl);
		// Caller attributes follow the three namespace declarations, in their own order.
		if (attributes != null) {
			atts.names.addAll(attributes.names);
			atts.values.addAll(attributes.values);
		}
		writeStartTag(rootTag, atts);
	}

	public void writeStartTag(final String tagname, final XmlAttributes attributes) throws IOException {
		writeStartTag(tagname, attributes, false);
	}

	/**
	 * @param attributes may be null
	 * @param isEmpty true writes an empty element ("&lt;name/&gt;") that needs no end tag
	 */
	public void writeStartTag(final String tagname, final XmlAttributes attributes, final boolean isEmpty)
			throws IOException {
		// Ends the line of a parent start tag, so a nested tag always starts on a new line.
		endOpenLine();
		indent();
		this.writer.write('<');
		// Tag and attribute names are written unescaped; only values are encoded.
		this.writer.write(tagname);
		if (attributes != null) {
			for (int i = 0; i < attributes.names.size(); i++) {
				this.writer.write(' ');
				this.writer.write(attributes.names.get(i));
				this.writer.write("=\"");
				this.writer.write(encode(attributes.values.get(i), true));
				this.writer.write('"');
			}
		}
		if (isEmpty) {
			// An empty element changes neither depth nor openLine, so no end tag may follow it.
			this.writer.write("/>\n");
		} else {
			this.writer.write('>');
			// The line stays open so inline text and the end tag can follow on it, as in
			// "<a>text</a>".
			this.openLine = true;
			this.depth++;
		}
	}

	/**
	 * Writes the text of the current element.
	 *
	 * @param ownLine true puts the text on a line of its own instead of after the start tag
	 */
	public void writeContent(final String content, final boolean ownLine) throws IOException {
		if (ownLine) {
			endOpenLine();
			// depth was raised by the start tag, so text on its own line is indented one level
			// deeper than its element.
			indent();
			this.writer.write(encode(content, false));
			this.writer.write('\n');
		} else {
			this.writer.write(encode(content, false));
		}
	}

	public void writeEndTag(final String tagname) throws IOException {
		// Lowered first, so the end tag lines up with its start tag.
		this.depth--;
		// If the start tag's line is still open, there was no child or own-line text, and the end
		// tag follows on that same line.
		if (!this.openLine) {
			indent();
		}
		this.openLine = false;
		this.writer.write("</");
		this.writer.write(tagname);
		this.writer.write(">\n");
	}

	private void endOpenLine() throws IOException {
		if (this.openLine) {
			this.writer.write('\n');
			this.openLine = false;
		}
	}

	private void indent() throws IOException {
		if (this.prettyPrint) {
			for (int i = 0; i < this.depth; i++) {
				this.writer.write('\t');
			}
		}
	}

	/**
	 * Returns the input unchanged when nothing needs escaping, so no copy is made. null is written
	 * as nothing.
	 */
	private static String encode(final String text, final boolean attribute) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			final String replacement;
			switch (c) {
			case '&': replacement = "&amp;"; break;
			case '<': replacement = "&lt;"; break;
			case '>': replacement = "&gt;"; break;
			// Attribute values are written in double quotes, so only '"' needs escaping and
			// apostrophes pass through. Newlines and tabs become character references, because a
			// parser turns literal ones in attributes into spaces.
			case '"': replacement = attribute ? "&quot;" : null; break;
			case '\n': replacement = attribute ? "&#10;" : null; break;
			case '\t': replacement = attribute ? "&#9;" : null; break;
			default: replacement = null;
			}
			if (replacement != null) {
				if (sb == null) {
					// The copy is started only at the first replacement; 16 extra chars leave room
					// for a few entities.
					sb = new StringBuilder(text.length() + 16);
					// Copies the unchanged part before the first escaped character.
					sb.append(text, 0, i);
				}
				sb.append(replacement);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? text : sb.toString();
	}

}
