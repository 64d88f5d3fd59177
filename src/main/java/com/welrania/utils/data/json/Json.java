package com.welrania.utils.data.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Reads JSON text into a tree of nodes.
 */
public final class Json {

	/**
	 * One mapper shared by all calls. A Jackson ObjectMapper may be used from several threads once
	 * configured, and it is never reconfigured here.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private Json() {
	}

	/**
	 * @throws JsonProcessingException (an IOException) if the text is no valid JSON
	 */
	public static JsonNode parse(final String json) throws JsonProcessingException {
		// Any JSON value may be the root, so the result need not be an object node.
		return mapper.readTree(json);
	}

	/**
	 * Calls the action with name and value of each field of an object node, in document order;
	 * other nodes have no fields.
	 */
	public static void forEachField(final JsonNode node, final BiConsumer<String, JsonNode> action) {
		final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			final Map.Entry<String, JsonNode> field = fields.next();
			action.accept(field.getKey(), field.getValue());
		}
	}

}
