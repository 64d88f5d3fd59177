/*
 * Checks the XML helpers. FastAbstractXmlParser hands each start and end tag to subclass callbacks
 * with its attributes, trimmed text content and the stack of enclosing tag names, and it can pause
 * in a callback and continue later. Both parsers can take a declared DTD from a local copy,
 * AbstractXmlWriter output reads back to the values written, and FileTypeGuesser reports a file's
 * root element and system id.
 */
package com.welrania.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.FileTypeGuesser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

public class XmlParserTest {

	/**
	 * JUnit gives each test a fresh temporary directory here.
	 */
	@TempDir
	Path dir;

	/** Records every tag as text. */
	private static class Recorder extends FastAbstractXmlParser {
		/**
		 * One string per callback, in call order, so that a test can compare the whole sequence.
		 */
		final List<String> events = new ArrayList<>();
		/**
		 * The tag after whose end the parser pauses; null never matches, so parsing runs through.
		 */
		String pauseAt = null;

		@Override
		protected void setDoctype(final String doctype) {
			this.events.add("doctype " + doctype);
		}

		@Override
		public void startTag(final String name, final Attributes atts, final Stack<String> context) {
			// The context holds the open ancestors without the tag itself: doc sees [] and item
			// sees [doc]. A missing attribute prints as null.
			this.events.add("start " + name + " id=" + atts.getValue("id") + " kind=" + atts.getValue("kind") + " in " + context);
		}

		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			this.events.add("end " + name + " [" + content + "] in " + context);
			if (name.equals(this.pauseAt)) {
				// Pausing from inside the callback makes parse return after this end tag;
				// continueParsing picks up where it stopped.
				pauseParsing();
			}
		}
	}

	@AfterEach
	void resetDtdResolution() {
		// The resolution mode is static, so it is put back to NONE after each test to keep one
		// test's mode from reaching the next.
		FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.NONE);
	}

	@Test
	void handsOnTagsAttributesContentAndContext() throws IOException {
		final Recorder parser = new Recorder();
		// The item text is trimmed at both ends but keeps its inner space, the CDATA section comes
		// out as a literal <y>, and &amp; in the attribute is decoded. No doctype event comes,
		// since none is declared.
		parser.pauseAt = "item";
		parser.parse(new StringReader("<?xml version=\"1.0\"?>\n<doc><item id=\"a&amp;b\">\n  x <![CDATA[<y>]]>  </item>"
				+ "<item id=\"2\"/></doc>"));
		assertEquals(List.of("start doc id=null kind=null in []", "start item id=a&b kind=null in [doc]",
				"end item [x <y>] in [doc]"), parser.events);
		// The empty item gives a start and an end with empty content, events 4 and 5, and parsing
		// pauses again at its end.
		parser.continueParsing(); // up to the next item's end
		assertEquals(5, parser.events.size());
		assertEquals("end item [] in [doc]", parser.events.get(4));
		parser.continueParsing();
		assertEquals("end doc [] in []", parser.events.get(5));
		parser.continueParsing(); // nothing left
		assertEquals(6, parser.events.size());

		// An end tag that does not close the open item makes parse throw UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new Recorder().parse(new StringReader("<doc><item></doc>")));
	}

	@Test
	void readsTheDeclaredDtdLocallyWithoutNetwork() throws IOException {
		// the system id points to a port nobody listens on: only the local copy can be read
		final Path file = this.dir.resolve("doc.xml.gz");
		try (BufferedWriter w = com.welrania.utils.data.IOUtils.getBufferedWriter(file.toString())) {
			w.write("<?xml version=\"1.0\"?>\n<!DOCTYPE doc SYSTEM \"http://localhost:1/dtd/utilstest_v1.dtd\">\n"
					+ "<doc><item id=\"1\">&greeting;</item></doc>");
		}
		// LOCAL_FIRST lets the parser take the DTD from a local copy matching the system id's file
		// name.
		FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.LOCAL_FIRST);
		final Recorder fast = new Recorder();
		fast.parse(file.toString());
		// The doctype is reported as the system id's file name, before the first tag. The DTD
		// gives item its default kind of plain and expands &greeting;, so both values come from
		// the local copy.
		assertEquals(List.of("doctype utilstest_v1.dtd", "start doc id=null kind=null in []",
				"start item id=1 kind=plain in [doc]", "end item [hello from the local DTD] in [doc]", "end doc [] in []"),
				fast.events);

		final List<String> events = new ArrayList<>();
		// The other parser, fed the same file under the same mode, must report the same doctype,
		// default attribute and expanded entity.
		final AbstractXmlParser sax = new AbstractXmlParser() {
			@Override
			protected void setDoctype(final String doctype) {
				events.add(doctype);
			}

			@Override
			public void startTag(final String name, final Attributes atts, final Stack<String> context) {
				events.add(name + " " + atts.getValue("kind"));
			}

			@Override
			public void endTag(final String name, final String content, final Stack<String> context) {
				events.add(content);
			}
		};
		sax.parse(file.toString());
		// The last entry is the content of doc's end tag, empty because doc holds only the item.
		assertEquals(List.of("utilstest_v1.dtd", "doc null", "item plain", "hello from the local DTD", ""), events);

		// The guesser reports the same file name as the system id and names the root element.
		final FileTypeGuesser guesser = new FileTypeGuesser(file.toString());
		assertEquals("utilstest_v1.dtd", guesser.getXmlSystemId());
		assertEquals("doc", guesser.getXmlRootElement());
	}

	@Test
	void writtenXmlIsReadBack() throws IOException {
		final StringWriter text = new StringWriter();
		final AbstractXmlWriter writer = new AbstractXmlWriter() {
		};
		// The anonymous subclass adds nothing, so the base methods write to this field, which the
		// test sets directly.
		writer.writer = new BufferedWriter(text);
		// Pretty printing puts each tag on its own line, indented by one tab per level, as the
		// expected text shows.
		writer.setPrettyPrint(true);
		writer.writeXmlHead();
		writer.writeStartTag("doc", null);
		// Passing true writes the tag closed at once as an empty element. The quotes, <, & and >
		// in the attribute are written as entities, and 1.5 is written as its text.
		writer.writeStartTag("item", new XmlAttributes().add("id", "\"<&>\"").add("kind", 1.5), true);
		writer.writeStartTag("item", new XmlAttributes().add("id", 7));
		// In content, < and & are written as entities.
		writer.writeContent("a < b & c", false);
		writer.writeEndTag("item");
		writer.writeEndTag("doc");
		// Flushing moves the buffered text into the StringWriter; without it, the comparison would
		// see text missing.
		writer.writer.flush();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc>\n\t<item id=\"&quot;&lt;&amp;&gt;&quot;\" kind=\"1.5\"/>\n"
				+ "\t<item id=\"7\">a &lt; b &amp; c</item>\n</doc>\n", text.toString());

		final Recorder parser = new Recorder();
		parser.parse(new StringReader(text.toString()));
		// Reading back decodes the entities to the original attribute values; event 1 is the first
		// item's start, right after doc's.
		assertEquals("start item id=\"<&>\" kind=1.5 in [doc]", parser.events.get(1));
		// Event 4 is the second item's end, after doc's start, the first item's start and end, and
		// the second item's start.
		assertEquals("end item [a < b & c] in [doc]", parser.events.get(4));
	}

	@Test
	void notXmlIsRecognised() throws IOException {
		final Path csv = this.dir.resolve("a.csv");
		// Semicolon-separated values, not XML.
		Files.writeString(csv, "x;y\n1;2\n");
		final FileTypeGuesser guesser = new FileTypeGuesser(csv.toString());
		assertEquals(false, guesser.isXml());
		// A file that is not XML has no root element, so the guesser returns null.
		assertNull(guesser.getXmlRootElement());

		final Path xsd = this.dir.resolve("counts.xml");
		// There is no DOCTYPE here: the system id comes from xsi:schemaLocation, whose second
		// token is the schema's location, cut down to its file name.
		Files.writeString(xsd, "<counts xmlns=\"http://x/dtd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xsi:schemaLocation=\"http://x/dtd http://x/dtd/counts_v1.xsd\"/>");
		assertEquals("counts_v1.xsd", new FileTypeGuesser(xsd.toString()).getXmlSystemId());
	}

}
