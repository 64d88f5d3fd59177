package com.welrania.utils.xml;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * Handles the tags of an XML document as a parser meets them.
 */
public interface XmlTagHandler {

	/**
	 * @param name the element's name
	 * @param atts the element's attributes
	 * @param context the names of the enclosing elements, the innermost on top
	 */
	void startTag(String name, Attributes atts, Stack<String> context);

	/**
	 * @param name the element's name
	 * @param content the element's text, without leading and trailing white space
	 * @param context the names of the enclosing elements, the innermost on top
	 */
	void endTag(String name, String content, Stack<String> context);

}
