package com.welrania.via.extensions.aggregator.odLayer;

import com.welrania.via.extensions.aggregator.data.AggregationZone;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

/**
 * The relations of one zone for one OD attribute: the other zone of each relation mapped to the
 * relation's index (see ODAggregatorAttribute.loadODData), and the values aggregated over all
 * incoming and all outgoing relations.
 */
public class ODZoneData {
	public final Object2IntMap<AggregationZone> incomingData = new Object2IntOpenHashMap<>();
	public final Object2IntMap<AggregationZone> outgoingData = new Object2IntOpenHashMap<>();
	public double inValue;
	public double outValue;

	public ODZoneData(double defaultValue) {
		// -1 marks "no relation to this zone", since 0 is a valid relation index.
		incomingData.defaultReturnValue(-1);
		outgoingData.defaultReturnValue(-1);
		// The default stays when the zone has no relation on that side.
		inValue = defaultValue;
		outValue = defaultValue;
	}
}
