/*
 * Presents a numeric node attribute as a link attribute by reading it at either the from-node or
 * the to-node of each link. Every value query, default ramp and float mapping, time range and
 * hasNewData check is forwarded to the wrapped node attribute, so the wrapper holds no values of
 * its own. It is not removable and not saved: remove and save do nothing, and no settings panel is
 * offered.
 */
package com.welrania.via.layers.network.linkattributes.builtin;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class WrappedNumericNodeAttribute implements NumericLinkAttribute {
	private final AttributeFactory factory;
	private final String uuid;
	private final String name;
	private final NumericNodeAttribute delegate;
	/**
	 * True selects the link's from-node and false its to-node; the choice is fixed for the
	 * wrapper's lifetime.
	 */
	private final boolean useFromNode;
	private final NetworkLayer networkLayer;

	public WrappedNumericNodeAttribute(AttributeFactory factory, String uuid, String name, NumericNodeAttribute nodeAttribute, boolean useFromNode, NetworkLayer networkLayer) {
		this.factory = factory;
		this.uuid = uuid;
		this.name = name;
		this.delegate = nodeAttribute;
		this.useFromNode = useFromNode;
		this.networkLayer = networkLayer;
	}

	public NumericNodeAttribute getNodeAttribute() {
		return delegate;
	}

	@Override
	public double getValue(Link link, float time){
		// Example: with useFromNode true, a link from node A to node B returns the node
		// attribute's value for A at the same time.
		return delegate.getValue(useFromNode ? link.getFromNodeId() : link.getToNodeId(), time);
	}

	@Override
	public double getValue(Id linkId, float time){
		Link link = networkLayer.getLink(linkId);
		if (link == null)
			return Double.NaN;
		return getValue(link, time);
	}

	public NumericColorMapping getDefaultColorRamp() {
		return delegate.getDefaultColorRamp();
	}

	public NumericFloatMapping getDefaultFloatMapping() {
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

	/**
	 * Follows the node attribute, so time-dependent node data makes this link view report new data
	 * as well.
	 */
	@Override
	public boolean hasNewData(float newTime) {
		return delegate.hasNewData(newTime);
	}

	@Override
	public boolean isRemovable() {
		// this is a "built-in" attribute, it cannot be removed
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

	public Attribute.AttributePanel createSettingsPanel() {
		return null;
	}

	/**
	 * Forwards to the node attribute, so the listener receives that attribute's values rather than
	 * values collected link by link through the from- or to-node.
	 */
	public void listValues(NumericValueListener listener) {
		delegate.listValues(listener);
	}

}
