/*
 * Reads one shape attribute as a float time. A string goes through Time.parseTime and a number
 * converts directly; a missing or unparsable value, or one of any other type, yields defaultValue.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.data.Time;
import com.welrania.via.extensions.shapeFile.data.Shape;

public class ShapeUtils {
	
	public static float extractTime(Shape shape, String timeAttribute, float defaultValue) {
		Object value = shape.getAttribute(timeAttribute);
		if (value instanceof String) {
			try {
				Double time = Time.parseTime((String)value);
				if (time == null)
					return defaultValue;
				return time.floatValue();
			} catch (IllegalArgumentException ex) {
				return defaultValue;
			}
		}
		
		if (value instanceof Number) {
			return ((Number)value).floatValue();
		}
		
		return defaultValue;
	}
}
