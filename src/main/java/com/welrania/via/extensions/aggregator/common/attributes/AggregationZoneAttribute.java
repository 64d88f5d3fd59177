package com.welrania.via.extensions.aggregator.common.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.data.Aggregation;
import com.welrania.via.extensions.aggregator.data.AggregationZone;

/**
 * An attribute of the zones of an aggregator layer; values are looked up by zone, or by zone id
 * through the layer's current aggregation.
 */
public abstract class AggregationZoneAttribute extends AbstractAttribute {
	protected final AbstractAggregatorLayer<?> layer;
	/**
	 * volatile, so a rename made on one thread is seen by readers on others.
	 */
	private volatile String name;

	public AggregationZoneAttribute(AttributeFactory factory, String uuid, String name, AbstractAggregatorLayer<?> layer) {
		super(factory, uuid);
		this.name = name;
		this.layer = layer;
	}

	@Override
	public String getName() {
		return name;
	}

	public AbstractAggregatorLayer<?> getLayer() {
		return layer;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The zone of the layer's aggregation with this id, or null.
	 */
	protected AggregationZone findZone(Id id) {
		// Returns null while the layer has no aggregation, and for ids it does not hold.
		Aggregation aggregation = layer.getAggregation();
		return aggregation == null ? null : aggregation.getZone(id);
	}

	@Override
	public boolean hasNewData(float newTime) {
		// Values follow the zones, so no time step ever reports new data.
		return false;
	}

	@Override
	public void remove() {
		// the values live with the layer's zones
	}
}
