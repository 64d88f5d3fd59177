package com.welrania.utils.data.objectAttributes;

import com.welrania.utils.xml.FastAbstractXmlParser;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Reads object attributes from XML into an {@link ObjectAttributes}:
 *
 * <pre>
 * &lt;objectAttributes&gt;
 *   &lt;object id="1"&gt;
 *     &lt;attribute name="age" class="java.lang.Integer"&gt;25&lt;/attribute&gt;
 *   &lt;/object&gt;
 * &lt;/objectAttributes&gt;
 * </pre>
 *
 * Values of the classes String, Integer, Long, Short, Byte, Double, Float and Boolean (of
 * java.lang) are converted; values of other classes are kept as text.
 */
public class ObjectAttributesXmlReader extends FastAbstractXmlParser {

	private static final Logger log = LogManager.getLogger(ObjectAttributesXmlReader.class);

	private static final String TAG_OBJECT = "object";
	private static final String TAG_ATTRIBUTE = "attribute";

	private final ObjectAttributes attributes;
	/**
	 * Lets each unknown class be warned about once per reader.
	 */
	private final Set<String> unknownClasses = new HashSet<>();
	private String currentObject = null;
	private String currentAttribute = null;
	private String currentClass = null;

	public ObjectAttributesXmlReader(final ObjectAttributes attributes) {
		this.attributes = attributes;
	}

	@Override
	public void startTag(final String name, final Attributes atts, final Stack<String> context) {
		if (TAG_OBJECT.equals(name)) {
			// The id holds for every attribute until the object's end tag.
			this.currentObject = atts.getValue("id");
		} else if (TAG_ATTRIBUTE.equals(name)) {
			this.currentAttribute = atts.getValue("name");
			this.currentClass = atts.getValue("class");
		}
	}

	@Override
	public void endTag(final String name, final String content, final Stack<String> context) {
		if (TAG_ATTRIBUTE.equals(name)) {
			// An attribute outside any object element is stored under a null object id.
			this.attributes.putAttribute(this.currentObject, this.currentAttribute, convert(this.currentClass, content));
			this.currentAttribute = null;
			this.currentClass = null;
		} else if (TAG_OBJECT.equals(name)) {
			this.currentObject = null;
		}
	}

	/**
	 * @throws NumberFormatException if a number cannot be read
	 */
	private Object convert(final String className, final String value) {
		// Without a class attribute the value stays text. This check also keeps the switch from
		// being given null, which would throw.
		if (className == null) {
			return value;
		}
		switch (className) {
		case "java.lang.String": return value;
		// Integer, Long, Short and Byte reject surrounding whitespace and values out of their
		// range. Double and Float trim whitespace first.
		case "java.lang.Integer": return Integer.valueOf(value);
		case "java.lang.Long": return Long.valueOf(value);
		case "java.lang.Short": return Short.valueOf(value);
		case "java.lang.Byte": return Byte.valueOf(value);
		case "java.lang.Double": return Double.valueOf(value);
		case "java.lang.Float": return Float.valueOf(value);
		// Never throws: anything but "true", in any case, gives false.
		case "java.lang.Boolean": return Boolean.valueOf(value);
		default:
			if (this.unknownClasses.add(className)) {
				log.warn("Values of class " + className + " are kept as text.");
			}
			return value;
		}
	}

}
