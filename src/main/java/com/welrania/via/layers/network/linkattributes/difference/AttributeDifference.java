/*
 * Holds the two sides of a difference: for each side, a network layer, a numeric link attribute of
 * that layer, and a multiplying factor. Each side is kept by UUID so it can be written out and
 * read back. The layer and attribute objects are looked up in the model on first use and then
 * cached. An attribute is always looked up through its own side's network, so a missing network
 * also leaves the attribute unresolved.
 */
package com.welrania.via.layers.network.linkattributes.difference;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;

class AttributeDifference {
	private final ViaModel model;

	private final String networkA_uuid;
	private NetworkLayer networkA;

	private final String attributeA_uuid;
	private NumericLinkAttribute attributeA;

	private final double factorA;

	private final String networkB_uuid;
	private NetworkLayer networkB;

	private final String attributeB_uuid;
	private NumericLinkAttribute attributeB;

	private final double factorB;

	/**
	 * Used when the objects are already at hand. Their UUIDs are read at once, so none of the four
	 * may be null.
	 */
	AttributeDifference(ViaModel model, NetworkLayer networkA,
			NumericLinkAttribute attributeA, double factorA,
			NetworkLayer networkB, NumericLinkAttribute attributeB,
			double factorB) {
		this.model = model;

		this.networkA_uuid = networkA.getUUID();
		this.networkA = networkA;
		this.attributeA_uuid = attributeA.getUUID();
		this.attributeA = attributeA;
		this.factorA = factorA;

		this.networkB_uuid = networkB.getUUID();
		this.networkB = networkB;
		this.attributeB_uuid = attributeB.getUUID();
		this.attributeB = attributeB;
		this.factorB = factorB;
	}

	/**
	 * Used when loading. Only UUIDs are stored, and the getters below resolve the objects lazily.
	 */
	AttributeDifference(ViaModel model, String networkA_uuid,
			String attributeA_uuid, double factorA, String networkB_uuid,
			String attributeB_uuid, double factorB) {
		this.model = model;

		this.networkA_uuid = networkA_uuid;
		this.attributeA_uuid = attributeA_uuid;
		this.factorA = factorA;

		this.networkB_uuid = networkB_uuid;
		this.attributeB_uuid = attributeB_uuid;
		this.factorB = factorB;
	}

	public String getNetworkA_uuid() {
		return networkA_uuid;
	}

	public NetworkLayer getNetworkA() {
		// A failed lookup is not cached, so the search runs again on every call until a matching
		// layer exists.
		if (networkA == null) {
			networkA = findNetwork(networkA_uuid);
		}
		return networkA;
	}

	public String getAttributeA_uuid() {
		return attributeA_uuid;
	}

	public NumericLinkAttribute getAttributeA() {
		if (attributeA == null) {
			// Resolves network A first. If that network is missing, the attribute stays null.
			attributeA = findAttribute(getNetworkA(), attributeA_uuid);
		}
		return attributeA;
	}

	public double getFactorA() {
		return factorA;
	}

	public String getNetworkB_uuid() {
		return networkB_uuid;
	}

	public NetworkLayer getNetworkB() {
		if (networkB == null) {
			networkB = findNetwork(networkB_uuid);
		}
		return networkB;
	}

	public String getAttributeB_uuid() {
		return attributeB_uuid;
	}

	public NumericLinkAttribute getAttributeB() {
		if (attributeB == null) {
			attributeB = findAttribute(getNetworkB(), attributeB_uuid);
		}
		return attributeB;
	}

	public double getFactorB() {
		return factorB;
	}

	private NetworkLayer findNetwork(String uuid) {
		// Linear scan over the model's NetworkLayerImpl layers. The first layer with an equal UUID
		// is returned.
		for (NetworkLayer layer : model.getAllLayers(NetworkLayerImpl.class)) {
			if (layer.getUUID().equals(uuid)) {
				return layer;
			}
		}
		return null;
	}

	private NumericLinkAttribute findAttribute(NetworkLayer network,
			String uuid) {
		if (network == null) {
			return null;
		}
		for (LinkAttribute attribute : network.getLinkAttributesManager()
				.getAttributes()) {
			// An attribute whose UUID matches but that is not numeric is skipped, so the lookup
			// then returns null.
			if (attribute.getUUID().equals(uuid)
					&& attribute instanceof NumericLinkAttribute) {
				return (NumericLinkAttribute) attribute;
			}
		}
		return null;
	}

}
