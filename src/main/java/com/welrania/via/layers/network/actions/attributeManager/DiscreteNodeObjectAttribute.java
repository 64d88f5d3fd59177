/*
 * Exposes one named entry of a shared ObjectAttributes store as a text-valued node attribute, with
 * the string form of each node's id as the lookup key. The data is treated as constant over time,
 * and the defaults map every value to red and to a width of 1.
 */
package com.welrania.via.layers.network.actions.attributeManager;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.awt.Color;

public class DiscreteNodeObjectAttribute implements DiscreteNodeAttribute{
	
	private final NetworkLayer network;
	private final ObjectAttributes attributes;
	private final String attributeName;
	private final AttributeFactory factory;
	private final String uuid;
	
	public DiscreteNodeObjectAttribute(AttributeFactory factory, String uuid, NetworkLayer network, ObjectAttributes attributes, String attributeName) {
		this.network = network;
		this.attributes = attributes;
		this.attributeName = attributeName;
		this.factory = factory;
		this.uuid = uuid;
	}
	
	/**
	 * False means callers never need to re-query values when the displayed time changes.
	 */
	@Override
	public boolean hasNewData(float newTime) {
		/*
		 * We don't support time dependent data.
		 */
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
	public String getValue(Node node, float time) {
		return getValue(node.getId(), time);
	}

	/**
	 * Returns null when the node has no entry, which differs from the empty string that listValues
	 * substitutes for the same case.
	 */
	@Override
	public String getValue(Id nodeId, float time) {
		Object o = attributes.getAttribute(nodeId.toString(), attributeName);
		if (o != null) {
			return o.toString();
		}
		return null;
	}

	/**
	 * Visits nodes in the layer's iteration order, reporting each with weight 1.0 and stopping as
	 * soon as the listener returns false.
	 */
	@Override
	public void listValues(DiscreteValueListener listener) {
		NetworkLayer.NodeIterator nodeIter = network.nodeIterator();
		while (nodeIter.hasNext()) {
			Node node = nodeIter.next();
			Object o = attributes.getAttribute(node.getId().toString(), attributeName);
			if (!listener.addValue(o == null ? "" : o.toString(), 1.0)) {
				return;
			}
		}
	}
	
	/**
	 * Each call creates a fresh mapping, so edits by one caller are not seen by the next.
	 */
	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		/*
		 * The default color rules return red for all values.
		 */
		DiscreteColorMapping rules = new DiscreteColorMapping();
		rules.addMapping("*", Color.red.getRGB());
		return rules;
	}
	
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		/*
		 * The default float mapping returns 1 for all values.
		 */
		DiscreteFloatMapping mapping = new DiscreteFloatMapping();
		mapping.addMapping("*", 1.0f);
		return mapping;
	}

	/**
	 * The store removes the name itself, independent of which nodes this layer currently iterates.
	 */
	@Override
	public void remove() {
		/*
		 * Remove the object attribute.
		 */
		attributes.removeAttributeFromAll(attributeName);
	}
	
}
