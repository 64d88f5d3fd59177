package com.welrania.mistam.attributes;

import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.data.coords.CoordImpl;

import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns attribute values into the class name and text stored in the "class" attribute and the
 * content of an {@code <attribute>} element, and back. Strings, the boxed number types, booleans and
 * coordinates are known; values of other classes are written with their class name and toString,
 * and read back as null.
 */
public class Converter {
	private static final Logger log = LogManager.getLogger(Converter.class);

	/** The class name the simulation writes for coordinates; the value reads "(x;y)". */
	private static final String COORD_CLASS = "org.matsim.api.core.v01.Coord";

	public String className(final Object value) {
		if (value instanceof Coord) {
			return COORD_CLASS;
		}
		// Other classes are written under their runtime name. On reading, only the names listed in
		// parserFor come back; the rest are dropped.
		return value.getClass().getName();
	}

	public String serialize(final Object value) {
		if (value instanceof Coord) {
			Coord c = (Coord) value;
			// Example: x 1.5 and y 2.0 give "(1.5;2.0)", which parseCoord reads back.
			return "(" + c.getX() + ";" + c.getY() + ")";
		}
		return value.toString();
	}

	/**
	 * @return the value, or null if the class is not known; a malformed number throws
	 *         NumberFormatException
	 */
	public Object convert(final String className, final String value) {
		Function<String, Object> parser = parserFor(className);
		if (parser == null) {
			log.warn("No converter for attribute class " + className + ", the value is dropped.");
			return null;
		}
		// A missing text counts as empty: a String becomes "", a Boolean false, and the number
		// types throw NumberFormatException.
		return parser.apply(value == null ? "" : value);
	}

	private static Function<String, Object> parserFor(final String className) {
		switch (className) {
			case "java.lang.String":
				return s -> s;
			case "java.lang.Integer":
				// Trimmed because spaces around the number would make valueOf throw.
				return s -> Integer.valueOf(s.trim());
			case "java.lang.Long":
				return s -> Long.valueOf(s.trim());
			case "java.lang.Double":
				return s -> Double.valueOf(s.trim());
			case "java.lang.Float":
				return s -> Float.valueOf(s.trim());
			case "java.lang.Boolean":
				return s -> Boolean.valueOf(s.trim());
			case COORD_CLASS:
				return Converter::parseCoord;
			default:
				return null;
		}
	}

	/**
	 * Reads "(x;y)"; a third number (z) is ignored.
	 */
	private static Object parseCoord(final String value) {
		// Example: " (1.5;2.0;3.0) " splits into "1.5", "2.0" and "3.0", and only the first two
		// are used.
		String[] parts = value.trim().replace("(", "").replace(")", "").split(";");
		if (parts.length < 2) {
			throw new NumberFormatException("Not a coordinate: " + value);
		}
		return new CoordImpl(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
	}

}
