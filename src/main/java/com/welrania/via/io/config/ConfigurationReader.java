package com.welrania.via.io.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML written by {@link ConfigurationWriter} into a Configuration. Groups and params are
 * added to the given configuration in document order; param content is taken as written, without
 * trimming, so values with surrounding blanks read back unchanged.
 */
public class ConfigurationReader {

	private final Configuration config;

	public ConfigurationReader(Configuration config) {
		this.config = config;
	}

	public void parse(InputStream stream) throws IOException, SAXException, ParserConfigurationException {
		// External entities and the external DTD are switched off, so parsing reads only the given
		// stream; a factory that lacks one of these features throws here.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.newSAXParser().parse(stream, new Handler());
	}

	/**
	 * Relies on the configuration tag opening first; before it no group is open and a group or
	 * param has nowhere to go.
	 */
	private class Handler extends DefaultHandler {

		/** Groups that are open; the innermost one receives new elements. */
		private final Deque<Group> groups = new ArrayDeque<>();
		private String paramName = null;
		private final StringBuilder content = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			if (ConfigurationWriter.TAG_CONFIG.equals(qName)) {
				// Elements are added to the given config, so a name it already holds is replaced
				// at its old position.
				groups.push(config);
			} else if (ConfigurationWriter.TAG_GROUP.equals(qName)) {
				groups.push(groups.peek().addGroup(atts.getValue(ConfigurationWriter.ATTR_NAME)));
			} else if (ConfigurationWriter.TAG_PARAM.equals(qName)) {
				paramName = atts.getValue(ConfigurationWriter.ATTR_NAME);
				content.setLength(0);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text between tags is only indentation; only the text inside a param is kept.
			if (paramName != null) {
				// The parser may deliver one text in several calls, so the pieces are appended.
				content.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (ConfigurationWriter.TAG_PARAM.equals(qName)) {
				// A param with no text gives "", not null.
				groups.peek().addParam(paramName, content.toString());
				paramName = null;
			} else if (ConfigurationWriter.TAG_GROUP.equals(qName)
					|| ConfigurationWriter.TAG_CONFIG.equals(qName)) {
				// Mirrors the push for the same two tags, keeping the innermost open group on top.
				groups.pop();
			}
		}
	}

}
