/*
 * Presents a discrete node attribute as a link attribute by reading it at either the from-node or
 * the to-node of each link. Every value query, default mapping, time range and hasNewData check is
 * forwarded to the wrapped node attribute, so the wrapper holds no values of its own. It is not
 * removable and not saved: remove and save do nothing, and no settings panel is offered.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class WrappedDiscreteNodeAttribute implements DiscreteLinkAttribute {
	private final AttributeFactory factory;
	private final String uuid;
	private final String name;
	private final DiscreteNodeAttribute delegate;
	/**
	 * True selects the link's from-node and false its to-node; the choice is fixed for the
	 * wrapper's lifetime.
	 */
	private final boolean useFromNode;
	private final NetworkLayer networkLayer;

	public WrappedDiscreteNodeAttribute(AttributeFactory factory, String uuid, String name, DiscreteNodeAttribute nodeAttribute, boolean useFromNode, NetworkLayer networkLayer) {
		this.factory = factory;
		this.uuid = uuid;
		this.name = name;
		this.delegate = nodeAttribute;
		this.useFromNode = useFromNode;
		this.networkLayer = networkLayer;
	}

	public DiscreteNodeAttribute getNodeAttribute() {
		return delegate;
	}

	@Override
	public String getValue(Link link, float time){
		// Example: with useFromNode false, a link from node A to node B returns the node
		// attribute's value for B at the same time.
		return delegate.getValue(useFromNode ? link.getFromNodeId() : link.getToNodeId(), time);
	}

	@Override
	public String getValue(Id linkId, float time){
		Link link = networkLayer.getLink(linkId);
		// Returns null when the layer has no link for the id, instead of calling getValue on a
		// null link.
		if (link == null)
			return null;
		return getValue(link, time);
	}

	public DiscreteColorMapping getDefaultColorRules() {
		return delegate.getDefaultColorRules();
	}

	public DiscreteFloatMapping getDefaultFloatMapping() {
		return delegate.getDefaultFloatMapping();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public AttributeFactory getFactory() {
		return factory;
	}

	@Override
	public boolean hasNewData(float newTime) {
		return delegate.hasNewData(newTime);
	}

	@Override
	public boolean isRemovable() {
		return false;
	}

	@Override
	public float getMinTime() {
		return delegate.getMinTime();
	}

	@Override
	public float getMaxTime() {
		return delegate.getMaxTime();
	}

	@Override
	public void remove() {
		// this attribute cannot be removed
	}

	/**
	 * Writes nothing, so saving produces no bytes for this attribute whatever ids are given.
	 */
	@Override
	public void save(DataOutputStream out, List<Id> ids)
			throws IOException {
		// this attribute cannot be saved
	}

	/**
	 * A wrapper has no settings of its own, so no panel is returned.
	 */
	public Attribute.AttributePanel createSettingsPanel() {
		return null;
	}

	/**
	 * Forwards to the node attribute, so the listener receives that attribute's values rather than
	 * values collected link by link through the from- or to-node.
	 */
	public void listValues(DiscreteValueListener listener) {
		delegate.listValues(listener);
	}

}
