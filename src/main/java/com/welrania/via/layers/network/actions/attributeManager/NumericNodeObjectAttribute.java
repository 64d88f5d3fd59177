/*
 * Exposes one named entry of a shared ObjectAttributes store as a numeric node attribute, keyed by
 * the string form of each node's id. getValue accepts only boxed Double, Float, Integer and Long
 * values, the same set that canHandleType reports, and yields NaN otherwise. listValues feeds
 * every node's value to a listener. Optional injected defaults override the built-in ramp from red
 * to blue and the width scale from 1 to 3 over values 0 to 1000. The time arguments have no
 * effect.
 */
package com.welrania.via.layers.network.actions.attributeManager;

import com.welrania.utils.data.Counter;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.awt.Color;

public class NumericNodeObjectAttribute implements NumericNodeAttribute {
	
	private final NetworkLayer layer;
	private final ObjectAttributes attributes;
	private final String attributeName;
	private final AttributeFactory factory;
	private final String uuid;
	/**
	 * Both defaults stay null until a setter is called, and null means the fallback mappings are
	 * built on request.
	 */
	private NumericColorMapping defaultColorMapping;
	private NumericFloatMapping defaultFloatMapping;
	
	public NumericNodeObjectAttribute(AttributeFactory factory, String uuid, NetworkLayer layer, ObjectAttributes attributes, String attributeName) {
		this.layer = layer;
		this.attributes = attributes;
		this.attributeName = attributeName;
		this.factory = factory;
		this.uuid = uuid;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return false;
	}

	@Override
	public String getName() {
		return attributeName;
	}
	
	@Override
	public AttributeFactory getFactory() {
		return factory;
	}

	@Override
	public String getUUID() {
		return uuid;
	}
	
	@Override
	public double getValue(Node node, float atTime) {
		return getValue(node.getId(), atTime);
	}

	/**
	 * A missing entry and an unsupported type both give NaN. For example, a stored Long 7 returns
	 * 7.0, but a stored String "7" returns NaN.
	 */
	@Override
	public double getValue(Id nodeId, float atTime) {
		Object o = attributes.getAttribute(nodeId.toString(), attributeName);
		if (o instanceof Double) {
			return (Double) o;
		}
		else if (o instanceof Float) {
			return ((Float) o).doubleValue();
		}
		else if (o instanceof Integer) {
			return ((Integer) o).doubleValue();
		}
		else if (o instanceof Long) {
			return ((Long) o).doubleValue();
		}
		return Double.NaN;
	}

	/**
	 * Walks the layer's nodes in iteration order, converting each stored object with
	 * DoubleUtils.asDouble. Every node counts with weight 1.0, and the walk ends as soon as the
	 * listener returns false.
	 */
	@Override
	public void listValues(NumericValueListener listener) {
		NetworkLayer.NodeIterator nodeIter = layer.nodeIterator();
		Counter cnt = new Counter("node #");
		while (nodeIter.hasNext()) {
			cnt.incCounter();
			Node node = nodeIter.next();
			Object o = attributes.getAttribute(node.getId().toString(), attributeName);
			if (!listener.addValue(DoubleUtils.asDouble(o), 1.0)) {
				return;
			}
		}
	}

	/**
	 * Returns true when this class can handle Attribute objects of
	 * a specific type.
	 * @param type The Attribute object type.
	 * @return
	 */
	public static boolean canHandleType(Class<?> type) {
		/*
		 * We can handle double, float, integer and long.
		 */
		return type == Double.class || type == Float.class || type == Integer.class || type == Long.class;
	}
	
	/**
	 * Sets the default color mapping.
	 * @param defaultColorMapping Default color mapping.
	 */
	public void setDefaultColorMapping(NumericColorMapping defaultColorMapping) {
		// A null argument restores the built-in red-to-blue fallback.
		this.defaultColorMapping = defaultColorMapping;
	}
	
	/**
	 * Sets the default float mapping.
	 * @param defaultFloatMapping Default float mapping.
	 */
	public void setDefaultFloatMapping(NumericFloatMapping defaultFloatMapping) {
		this.defaultFloatMapping = defaultFloatMapping;
	}

	/**
	 * A mapping injected through the setter is handed out as the same instance each time, while
	 * the fallback is a new object on every call.
	 */
	@Override
	public NumericColorMapping getDefaultColorRamp() {
		if (defaultColorMapping != null) {
			return defaultColorMapping;
		}
		/*
		 * Return default color mapping from 0 to 1000.
		 */
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(0.0, Color.red.getRGB());
		ramp.addColor(1000.0, Color.blue.getRGB());
		return ramp;
	}

	/**
	 * Uses the same pattern as getDefaultColorRamp, so changing an injected mapping affects every
	 * later caller.
	 */
	@Override
	public NumericFloatMapping getDefaultFloatMapping() {
		if (defaultFloatMapping != null) {
			return defaultFloatMapping;
		}
		/*
		 * Map values from 0 to 1000 to sizes 1 to 3.
		 */
		NumericFloatMapping mapping = new NumericFloatMapping();
		mapping.addMapping(0.0, 1.0f);
		mapping.addMapping(1000.0, 3.0f);
		return mapping;
	}
	
	/**
	 * The attribute is dropped through the store's removeAttributeFromAll, not by iterating this
	 * layer's nodes.
	 */
	@Override
	public void remove() {
		attributes.removeAttributeFromAll(attributeName);
	}
	
}
