/*
 * Serializes a configuration tree to XML on the given BufferedWriter. write emits the XML
 * declaration and a configuration root, then walks the elements recursively: groups become nested
 * group tags and params become param tags whose text is the value. Start and end tags move the
 * shared indentationLevel counter up and down, so each open start tag must be matched by exactly
 * one writeEndTag. Names are escaped as attribute values and param values as element text. The
 * writer is not flushed or closed here.
 */
package com.welrania.via.io.config;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationWriter {

	private static final Logger log = LogManager.getLogger(ConfigurationWriter.class);

	// XML tags and attributes:
	static final String TAG_CONFIG = "configuration";
	static final String TAG_GROUP = "group";
	static final String TAG_PARAM = "param";
	static final String ATTR_NAME = "name";
	static final String ATTR_VALUE = "value";

	protected BufferedWriter writer = null;
	/**
	 * Number of tabs indent() writes before the next start tag; each open start tag raises it and
	 * each end tag or self-closed tag lowers it.
	 */
	private int indentationLevel = 0;

	public static class XmlAttribute {
		public final String name;
		public final String value;

		public XmlAttribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

	}

	public ConfigurationWriter(BufferedWriter writer) {
		this.writer = writer;
	}

	public void write(Configuration config) throws IOException {
		writeXmlHead();
		writeStartTag(TAG_CONFIG);
		for (Element e : config.getAllElements()) {
			writeElement(e);
		}
		writeEndTag(TAG_CONFIG);
	}

	private void writeGroup(Group g) throws IOException {
		// A group's children are written between its own start and end tags, so nesting in the
		// tree becomes nesting in the XML.
		writeStartTag(TAG_GROUP, new XmlAttribute(ATTR_NAME, g.name));
		for (Element e : g.getAllElements()) {
			writeElement(e);
		}
		writeEndTag(TAG_GROUP);
	}

	private void writeParam(Param p) throws IOException {
		writeStartTag(TAG_PARAM, new XmlAttribute(ATTR_NAME, p.name));
		// A null value writes no text, which leaves an empty param element.
		if (p.value != null) {
			writeContent(p.value, false);
		}
		writeEndTag(TAG_PARAM);
	}

	/**
	 * An element that is neither a Group nor a Param is skipped without output.
	 */
	private void writeElement(Element e) throws IOException {
		if (e instanceof Group) {
			writeGroup((Group) e);
		} else if (e instanceof Param) {
			writeParam((Param) e);
		}
	}

	private void writeXmlHead() throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	private void indent() throws IOException {
		for (int i = 0; i < indentationLevel; i++) {
			writer.write('\t');
		}
	}

	private void writeStartTag(String tagname, XmlAttribute... attributes) throws IOException {
		writeStartTag(tagname, false, attributes);
	}

	/**
	 * With closeElement true the tag is self-closed and the level increase is undone at once, so
	 * the count stays balanced without a matching writeEndTag.
	 */
	private void writeStartTag(String tagname, boolean closeElement, XmlAttribute... attributes)
			throws IOException {
		indent();
		++indentationLevel;
		writer.write("\n<" + tagname);
		if (attributes != null) {
			for (XmlAttribute attribute : attributes) {
				writer.write(" " + attribute.name + "=\"" + encodeAttributeValue(attribute.value)
						+ "\"");
			}
		}
		if (closeElement) {
			writer.write("/>");
			--indentationLevel;
		} else {
			writer.write(">");
		}
	}

	private void writeContent(String content, boolean allowWhitespaces) throws IOException {
		// escape markup characters so the content cannot break the XML structure
		writer.write(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	private void writeEndTag(String tagname) throws IOException {
		--indentationLevel;
		writer.write("</" + tagname + ">");
	}

	/**
	 * For example, the text a&"b becomes a&amp;&quot;b.
	 */
	private String encodeAttributeValue(String attributeValue) {
		// Ampersand, less-than and double quote are escaped, as a double-quoted attribute needs;
		// ampersand must come first so the other entities are not escaped again.
		return attributeValue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

}
